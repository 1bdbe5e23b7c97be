/*
 * Runs on an IntentService worker thread. It reads a serialized AudioCacheMap from a private app
 * file, registers it with AudioCacheService under that file name, and announces the outcome by a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. AudioCacheUpdater reuses
 * the static read helper.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app into a new map, registers it under the file's name and tells
 * AudioCacheService how the load ended.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheLoader");
    }

    /**
     * A new map read from the app file of that name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The capacity comes from defaultCacheSize, with no delete callback. If the file holds
        // more entries than that, readFrom's puts evict the eldest ones, and their saved files are
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // openFileInput throws FileNotFoundException when the file is absent, which onHandleIntent
        // reports apart from other errors.
        InputStream in = context.openFileInput(filename);
        try {
            map.readFrom(in);
        } finally {
            // The stream is closed even when readFrom fails partway through a malformed file.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only after a complete read, so a failure registers nothing.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent response = new Intent("com.example.kisas.alanbiya.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag is echoed back unchanged (false when absent) for the receiver
        // to act on.
        response.putExtra("com.example.kisas.alanbiya.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.kisas.alanbiya.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
