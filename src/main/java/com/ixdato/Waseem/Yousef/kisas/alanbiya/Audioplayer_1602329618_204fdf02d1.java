/*
 * An Activity that asks the playlist manager service to load a saved playlist and redraws a
 * one-column track list whenever the manager broadcasts a result. When nothing is saved, it
 * installs a base playlist built from resources and asks the manager to expand it with the
 * resource track arrays and save it. A tap resolves the track through ItemResolver and starts
 * AudioService. A long press shows the track's info; for a stream, the info is first read on a
 * background thread behind the progress dialog. The static helpers let the separate listener and
 * task classes reach this Activity's fields.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player: shows the playlist's artwork and tracks, plays a track on a tap and shows its
 * info on a long press. Dialog 2 is the info dialog, dialog 3 the progress shown while a stream's
 * info is read.
 */
public class Audioplayer_1602329618_204fdf02d1 extends Activity {
    /**
     * The same name is used for loading and for saving the expansion, so the next launch finds the
     * expanded playlist.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1602329618_204fdf02d1.playlist";

    /**
     * These fields are filled by the helper classes before buildInfoText joins them into infoText.
     */
    String infoTitle;
    String infoName;
    String infoDescription;
    String infoGenre;
    String infoNotes;
    String infoUrl;
    /**
     * playResolved shows this text when resolution gives no result.
     */
    String errorMessage;
    /**
     * This is true while a built info dialog may still be cached; removeInfoDialog checks and
     * clears it.
     */
    boolean infoRequested;

    /**
     * infoText starts empty, so dialog 2 has a message even before buildInfoText runs.
     */
    private String infoText = "";
    /** The item whose info is being fetched; no second request starts while it is set. */
    private AudioItem infoRequest;

    private ImageView artworkView;
    private TextView nowPlayingView;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * The adapter reads the tracks list directly, so showPlaylist refills that same list instead
     * of replacing it.
     */
    private final TrackAdapter trackAdapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A NOT_LOADED action starts the expansion. LOADED and EXPANDED both redraw from the
            // manager's current playlist, which may be null and is then ignored.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandBasePlaylist();
            } else {
                showPlaylist(Audioplayer_1602329618_204fdf02d1_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        artworkView = (ImageView) findViewById(R.id.artwork);
        nowPlayingView = (TextView) findViewById(R.id.now_playing);
        DetachingRecyclerView trackList = (DetachingRecyclerView) findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(trackAdapter);

        // The manager's prefix makes the filter actions match what it sends.
        String prefix = Audioplayer_1602329618_204fdf02d1_PlaylistManager.getPackagePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the first result broadcast cannot
        // be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The load result comes back only through playlistReceiver.
        startService(Audioplayer_1602329618_204fdf02d1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the LocalBroadcastManager from holding on to a destroyed Activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist: the base playlist from the resources is expanded with the sample tracks
     * and saved.
     */
    private void expandBasePlaylist() {
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(getString(R.string.playlist_id),
                getString(R.string.playlist_title));
        base.description = getString(R.string.playlist_description);
        // The artwork is an android.resource URI built from the package and drawable id;
        // showPlaylist loads it with Glide.
        base.artwork = "android.resource://" + getPackageName() + "/" + R.drawable.playlist_artwork;
        Audioplayer_1602329618_204fdf02d1_PlaylistManager.setLoadedPlaylist(base.build());

        Intent expand = new Intent(Audioplayer_1602329618_204fdf02d1_PlaylistManager.EXPAND_PLAYLIST_ACTION, null,
                this, Audioplayer_1602329618_204fdf02d1_PlaylistManager.class);
        // The four string arrays are passed by resource id.
        expand.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILES_RES_ID_EXTRA, R.array.playlist_files);
        expand.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.playlist_track_types);
        expand.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILE);
        // Saving after expanding writes the result to PLAYLIST_FILE, which is the file the next
        // load reads.
        expand.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        setTitle(playlist.title);
        // Artwork is loaded only when a non-empty URI is present; otherwise the image view keeps
        // what it had.
        if (playlist.artwork != null && playlist.artwork.length() > 0) {
            Glide.with(this).load(Uri.parse(playlist.artwork)).into(artworkView);
        }
        tracks.clear();
        tracks.addAll(playlist.tracks);
        trackAdapter.notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        // The resolver reports to a listener built with this Activity and the tapped item.
        new ItemResolver(item, new Audioplayer_1602329618_204fdf02d1_ItemListener(this, item)).execute();
    }

    private void showInfo(final AudioItem item) {
        // A long press while a request is pending is ignored until clearInfoRequest resets the
        // field.
        if (infoRequest != null) {
            return;
        }
        infoRequest = item;
        // A non-stream item needs no network read. Its task is posted to the UI queue without the
        // progress dialog.
        if (!AudioItem.TYPE_STREAM.equals(item.type)) {
            nowPlayingView.post(new Audioplayer_1602329618_204fdf02d1_ShowInfoTask(this, item));
            return;
        }
        // The progress dialog is shown before the thread starts, so it covers the whole read.
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // StreamInfo.read runs off the UI thread.
                    final StreamInfo info = StreamInfo.read(item.url);
                    // The result is handed back to the UI thread because the callback works with
                    // the Activity's dialogs and views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Audioplayer_1602329618_204fdf02d1_InfoCallback(Audioplayer_1602329618_204fdf02d1.this, item)
                                    .onStreamInfo(info);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The pending request is cleared before the error task runs, so
                            // another long press can retry.
                            clearInfoRequest(Audioplayer_1602329618_204fdf02d1.this);
                            new Audioplayer_1602329618_204fdf02d1_InfoErrorTask(Audioplayer_1602329618_204fdf02d1.this).run();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity caches the dialog after its first creation. removeInfoDialog forces a
        // rebuild, so a later item's title and text appear.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * With a result the resolved URL is played and the item named; without one the message kept
     * by onStatus is shown.
     */
    static void playResolved(Audioplayer_1602329618_204fdf02d1 owner, AudioItem item, ResolvedItem resolved) {
        if (resolved != null) {
            // The resolved URL is what plays; the item's title names it in the playback
            // notification and the now-playing line.
            owner.startService(AudioService.createPlayIntent(owner, resolved.url, item.title));
            owner.nowPlayingView.setText(owner.getString(R.string.now_playing, item.title));
        } else {
            Toast.makeText(owner, owner.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the text of dialog 2 from the info fields, leaving empty ones out.
     */
    static void buildInfoText(Audioplayer_1602329618_204fdf02d1 owner) {
        StringBuilder text = new StringBuilder();
        // labels and values are parallel arrays; index i pairs a label format string with its
        // value.
        int[] labels = {R.string.info_name, R.string.info_description, R.string.info_genre, R.string.info_notes, R.string.info_url};
        String[] values = {owner.infoName, owner.infoDescription, owner.infoGenre, owner.infoNotes, owner.infoUrl};
        for (int i = 0; i < labels.length; i++) {
            // Null or empty values are skipped. For example, with only infoName and infoUrl set,
            // the text has two lines.
            if (values[i] != null && values[i].length() > 0) {
                text.append(owner.getString(labels[i], values[i])).append('\n');
            }
        }
        // trim drops the newline left after the last appended line.
        owner.infoText = text.toString().trim();
    }

    /**
     * Removes the info dialog of an earlier item, so that showDialog(2) builds a new one.
     */
    static void removeInfoDialog(Audioplayer_1602329618_204fdf02d1 owner) {
        // The dialog is removed only when the flag is set, and the flag is reset so a second call
        // does nothing.
        if (owner.infoRequested) {
            owner.removeDialog(2);
            owner.infoRequested = false;
        }
    }

    /**
     * Clears the finished info request.
     */
    static void clearInfoRequest(Audioplayer_1602329618_204fdf02d1 owner) {
        owner.infoRequest = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are reset on every bind because recycled views would otherwise keep a
            // previous position's item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showInfo(item);
                    // Returning true consumes the long press, so no tap is delivered after it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
