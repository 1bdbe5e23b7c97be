package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a track's URL to its cache item, least recently used first. Past the capacity the eldest
 * entry falls out, and its saved file is deleted. Setters add the key when it is missing.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public CacheStatusListener statusCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.saved && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDelete(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the key's file is saved.
     */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : null;
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, state);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndState(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The key whose path this is, or "" when none has it.
     */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The folder downloads go to. The map has no Context, so it is taken from java.io.tmpdir,
     * which Android points at the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in the download folder that does not exist yet. It is not created, because the
     * downloader skips files that exist.
     */
    public String getTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File file;
        long stamp = System.currentTimeMillis();
        do {
            file = new File(getDirectory(), (stamp++) + "_" + name);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Takes in every entry of the other map; its items replace those of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.saved);
        }
        out.flush();
    }

    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.size = in.readInt();
            try {
                item.state = CacheItem.State.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.saved = in.readBoolean();
            items.put(key, item);
        }
    }
}
