/*
 * Runs on an IntentService worker thread as a foreground service. It looks up the map that
 * AudioCacheService has registered under the requested file name, serializes it into the private
 * app file of that name, and reports SAVED or ERROR by a local broadcast carrying the file name.
 * The notification and write helpers are shared with AudioCacheUpdater.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to the app file of that name. It is started
 * in the foreground, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache file being written, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        // setOnlyAlertOnce keeps the alert from sounding again when the same notification is
        // posted for later save requests.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates an existing file, so the old content is gone as soon as writing
        // starts.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            // writeTo holds the map's lock, so entries cannot change during serialization.
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification id is shared with AudioCacheUpdater, so both services update one
        // notification.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
        // This is null when no map is registered under that name. The result then stays ERROR and
        // the file is left untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent("com.example.kisas.alanbiya.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
        // This runs after the broadcast for every intent, whatever the result, and removes the
        // notification.
        stopForeground(true);
    }
}
