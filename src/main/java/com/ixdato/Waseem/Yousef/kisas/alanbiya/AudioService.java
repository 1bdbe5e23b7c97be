/*
 * A started, unbound service that plays one URL at a time with MediaPlayer. Each PLAY intent
 * releases the previous player, prepares the new source asynchronously and posts a foreground
 * notification. Playback starts in onPrepared. The static playlist field is written only through
 * the two hooks and read when the notification is built. On Android O and later, onCreate creates
 * the notification channel first.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the URL it is started with. The playlist managers keep the playlist that playback works
 * from current through the two static hooks; the foreground notification names what plays and
 * that playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String ACTION_PLAY = "com.ixdato.Waseem.Yousef.kisas.alanbiya.AudioService.action.PLAY";
    static final String EXTRA_TITLE = "com.ixdato.Waseem.Yousef.kisas.alanbiya.AudioService.extra.TITLE";

    /**
     * The field is volatile because the hooks may run on a different thread than onStartCommand,
     * which reads it.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    /**
     * Both hooks store their argument, so the most recent call decides the playlist shown.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * The URL travels as the intent's data. onStartCommand ignores a PLAY intent that has no data.
     */
    static Intent createPlayIntent(Context context, String url, String title) {
        return new Intent(ACTION_PLAY, Uri.parse(url), context, AudioService.class)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. Creating one that already exists with the
        // same id does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent, including a null one, is ignored, and the current player keeps
        // running.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            // Releasing first ensures that only one player exists at a time.
            release();
            String title = intent.getStringExtra(EXTRA_TITLE);
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            try {
                player.setDataSource(intent.getData().toString());
                // prepareAsync returns immediately. onPrepared starts playback once the source is
                // ready.
                player.prepareAsync();
                // The volatile field is read once, so the null check and the title use see the
                // same playlist.
                Playlist current = playlist;
                Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                        .setContentTitle(title)
                        .setContentText(current != null ? current.title : "")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true)
                        .build();
                startForeground(R.id.audio_playback_notification, notification);
            } catch (IOException e) {
                e.printStackTrace();
                // This path is reached when setDataSource fails. The half-built player is released
                // and the service stops itself.
                release();
                stopSelf();
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use startService only.
        return null;
    }
}
