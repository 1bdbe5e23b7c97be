/*
 * Runs as a foreground IntentService for one action, SET_DOWNLOADED. It finds the target cache map
 * (registered, read from disk, or new), records the key's path as saved and DOWNLOADED, writes the
 * map back with AudioCacheSaver.write, and broadcasts SAVED or ERROR. The loader and saver helpers
 * are reused, so the file format is the same as theirs.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the registered map of
 * that file, else the file itself, else a new map, is marked and written back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service goes foreground before the action is checked, so even an unknown action
        // briefly shows and then drops the notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        if ("com.example.kisas.alanbiya.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.kisas.alanbiya.extra.KEY");
            String path = intent.getStringExtra("com.example.kisas.alanbiya.extra.PATH");
            Intent response = new Intent();
            response.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                // The registered map is preferred, so the in-memory copy gets the update and
                // matches the file written below.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts a fresh map. Any other read error falls
                        // through to the ERROR broadcast.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Each setter creates the key's entry if it is absent. setState also notifies the
                // map's statusCallback when one is set.
                map.setPath(key, path);
                map.setSaved(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                response.setAction("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.SAVED");
                // All request extras are copied, including the cache file name. PATH is then set
                // again explicitly.
                response.putExtras(intent.getExtras());
                response.putExtra("com.example.kisas.alanbiya.extra.PATH", path);
            } catch (IOException e) {
                e.printStackTrace();
                response.setAction("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.ERROR");
            }
            // KEY is added on both outcomes, so receivers can match the response to its request.
            response.putExtra("com.example.kisas.alanbiya.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(response);
        }
        stopForeground(true);
    }
}
