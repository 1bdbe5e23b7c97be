/*
 * Declares the calls a client makes on the audio cache. It covers choosing the current cache file,
 * updating a key's state, size and saved flag, starting, running or cancelling downloads, deleting
 * cached files, and looking up paths, keys, items and availability.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.PendingIntent;

/**
 * The cache operations a bound client calls.
 */
public interface CacheController {
    void setCurrentFile(String filename);

    void setItemState(String key, CacheItem.State state);

    void setItemSize(String key, int sizeBytes);

    void setItemSizeAndState(String key, int sizeBytes, CacheItem.State state);

    void setItemSaved(String key, boolean saved);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    String getCacheDirectory();

    String getFileKey(String path);

    String getFilePath(String key);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isAvailable(String fromUri);

    boolean containsFile(String fromUri);

    void loadFile(String filename);
}
