/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a PlaylistStore from a named
 * file, checks its age, turns it into a Playlist and keeps that playlist in a static slot. An
 * expand rebuilds the kept playlist with track arrays named by resource ids in the intent, and can
 * then save it. A save writes the kept playlist back to a file. Each status change goes into a
 * volatile field and into shared preferences, so static helpers can read progress from any
 * context. A cancel intent is caught in onStartCommand before queuing and marks the running store
 * and builder, so the worker's checks end the current job.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The store, expander, status and cancelled fields are volatile because onStartCommand and
 * onDestroy write them on the main thread while onHandleIntent reads them on the worker thread.
 */
public class Audioplayer_1602329618_204fdf02d1_PlaylistManager
        extends IntentService {

    private static final String PACKAGE_PREFIX =
            "com.ixdato.Karim.Nassar.kisas.alanbiya.Audioplayer_1602329618_204fdf02d1.PlaylistManager.";

    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.ixdato.Karim.Nassar.kisas.alanbiya.PlaylistManager.";

    static final String LOAD_PLAYLIST_ACTION =
            PACKAGE_PREFIX + "action.LOAD";

    static final String EXPAND_PLAYLIST_ACTION =
            PACKAGE_PREFIX + "action.EXPAND";

    static final String SAVE_PLAYLIST_ACTION =
            PACKAGE_PREFIX + "action.SAVE";

    /**
     * Unlike the other actions, this one takes effect in onStartCommand as soon as it arrives, not
     * when its turn comes in the worker queue.
     */
    static final String CANCEL_ACTION =
            PACKAGE_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_ID_EXTRA =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String FILES_RES_ID_EXTRA =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    public static final String TITLES_RES_ID_EXTRA =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_ID_EXTRA =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    public static final String FILENAME_EXTRA =
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Zero or a negative value turns the age check off; when the extra is absent, onHandleIntent
     * uses MAX_AGE_MILLISECS, which is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() in not-loaded and error broadcasts, so receivers can tell
     * STALE, NOT_FOUND, cancellation and the error kinds apart.
     */
    public static final String STATUS_EXTRA =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String PLAYLIST_LOADED_BROADCAST =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED_BROADCAST =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED_BROADCAST =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR_BROADCAST =
            PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Holds only the STATUS key, written by persistStatus and read back by readStatus.
     */
    private static final String SHARED_PREFERENCES_FILE =
            "com.ixdato.Karim.Nassar.kisas.alanbiya.Audioplayer_1602329618_204fdf02d1.PlaylistManager";

    private static final String STATUS_PROPERTY =
            "STATUS";

    // The maximum age, in milliseconds, of a cached datastore
    private static final long MAX_AGE_MILLISECS =
            1000 * 60 * 60 * 24;

    /**
     * Status of the job in progress; setStatus also copies it to shared preferences, and the
     * broadcasts send its name as the status extra.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each service instance: an IntentService stops once its queue is empty,
     * and a later expand or save request reads the playlist kept by an earlier load.
     */
    private static Playlist loadedPlaylist;

    /**
     * Store of the load or save in progress, replaced by each loadPlaylist and savePlaylist call;
     * the cancel and destroy paths set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Builder of the expand in progress; it is set only in the expand branch and cancelled from
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel intent and never reset on this instance, so later load and expand requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The superclass uses the simple class name as the name of its worker thread.
     */
    public Audioplayer_1602329618_204fdf02d1_PlaylistManager() {

        super(Audioplayer_1602329618_204fdf02d1_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age test, so a stored file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {

        Intent intent = new Intent(Audioplayer_1602329618_204fdf02d1_PlaylistManager.LOAD_PLAYLIST_ACTION,
                null,
                packageContext,
                Audioplayer_1602329618_204fdf02d1_PlaylistManager.class);

        intent.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts stay inside this app's process; every result in this class is sent
        // through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread while the worker may be busy, so a cancel reaches the
        // current job at once instead of waiting behind it in the queue.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels a builder that is still
            // running or pending.
            this.stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the store is left alone, so a write already underway is not
        // marked cancelled from here.
        if ((status != PlaylistStatus.SAVING) &&
                (this.store != null) &&
                (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (Audioplayer_1602329618_204fdf02d1_PlaylistManager.LOAD_PLAYLIST_ACTION.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.MAX_AGE_MILLISECS_EXTRA,
                        Audioplayer_1602329618_204fdf02d1_PlaylistManager.MAX_AGE_MILLISECS);

                Playlist playlist = null;

                // A null or empty filename skips reading and reports ERROR_LOADING with no
                // playlist id.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);

                    // Checked after the read because a cancel can arrive on the main thread at any
                    // point during loadPlaylist. A builder cancelled during an earlier expand on
                    // this instance also counts.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) ||
                            (this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (null != playlist) {
                        final Intent response = new Intent();
                        response.setAction(Audioplayer_1602329618_204fdf02d1_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is kept statically before the broadcast is sent, so a
                        // receiver can fetch it through getLoadedPlaylist; the intent itself
                        // carries only the filename and id.
                        Audioplayer_1602329618_204fdf02d1_PlaylistManager.setLoadedPlaylist(playlist);
                        response.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA, filename);
                        response.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);

                        this.broadcastManager.sendBroadcast(response);
                    } else {
                        // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent response = new Intent();
                        response.setAction(Audioplayer_1602329618_204fdf02d1_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.STATUS_EXTRA, this.status.name());
                        response.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA, filename);

                        this.broadcastManager.sendBroadcast(response);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audioplayer_1602329618_204fdf02d1_PlaylistManager.EXPAND_PLAYLIST_ACTION.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expanding works only on a playlist kept by an earlier load or expand; without
                // one the request fails with ERROR_EXPANDING, and the error carries no filename or
                // id.
                final Playlist loadedPlaylist = Audioplayer_1602329618_204fdf02d1_PlaylistManager.getLoadedPlaylist();

                if (null != loadedPlaylist) {
                    final String playlistId = loadedPlaylist.id;
                    // Each array id defaults to 0 when absent; Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    final int filesResId = intent.getIntExtra(
                            Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILES_RES_ID_EXTRA, 0);

                    final int titlesResId = intent.getIntExtra(
                            Audioplayer_1602329618_204fdf02d1_PlaylistManager.TITLES_RES_ID_EXTRA, 0);

                    final int descriptionsResId = intent.getIntExtra(
                            Audioplayer_1602329618_204fdf02d1_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);

                    final int trackTypesResId = intent.getIntExtra(
                            Audioplayer_1602329618_204fdf02d1_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);

                    // If we're saving after expanding, we need to know the filename:

                    final String filename = intent.getStringExtra(
                            Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA);

                    // An empty filename forces this to false. A missing filename does not, so
                    // savePlaylist then receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);

                    // We've been cancelled before expanding the playlist:

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                    } else {
                        final Resources resources = this.getResources();

                        // Kept in the field rather than a local, so onStartCommand can cancel it
                        // while addTracks and build run.
                        this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Only the tracks come from the resource arrays; the id, title and these
                        // metadata fields are copied from the loaded playlist.
                        this.expander.description = loadedPlaylist.description;
                        this.expander.album = loadedPlaylist.album;
                        this.expander.artist = loadedPlaylist.artist;
                        this.expander.artwork = loadedPlaylist.artwork;

                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }

                    // The expander was cancelled while building the playlist:

                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // A builder cancelled mid-build ends the request here: nothing is
                        // broadcast as expanded, nothing is saved, and the kept playlist is not
                        // replaced.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (null != playlist) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the new playlist before the broadcast goes out and
                        // before any save.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent response = new Intent();
                        response.setAction(Audioplayer_1602329618_204fdf02d1_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save request
                        // writes the expanded version.
                        Audioplayer_1602329618_204fdf02d1_PlaylistManager.setLoadedPlaylist(playlist);
                        response.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);

                        this.broadcastManager.sendBroadcast(response);

                        if (saveAfterExpanding) {
                            // The save runs in the same worker call after the broadcast, so the
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audioplayer_1602329618_204fdf02d1_PlaylistManager.SAVE_PLAYLIST_ACTION.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Reads the static field directly; if nothing was loaded, savePlaylist receives
                // null and reports ERROR_SAVING.
                this.savePlaylist(Audioplayer_1602329618_204fdf02d1_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA));
            } else if (Audioplayer_1602329618_204fdf02d1_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // Nothing to do here: cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Keeps the new store in the field so a cancel can mark it during the read. Returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING when loading does not succeed. A store cancelled
     * without failing leaves the status at LOADING, and onHandleIntent then turns it into
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        this.store = new Playlist.PlaylistStore();

        try {
            // Taken before the read, so the age is measured from when the request started, not
            // from when a slow read finished.
            final long now = System.currentTimeMillis();

            this.store.read(this, filename);

            if (!this.store.isCancelled() && !this.store.hasFailed()) {
                // Example: with maxAge 86,400,000 and a store written two hours earlier,
                // datastoreAge is 7,200,000 and the playlist is FRESH; if it was written 25 hours
                // earlier, the age is 90,000,000 and the status is STALE. With maxAge 0 any age is
                // accepted, even a negative one.
                final long datastoreAge = now - this.store.writeTime;

                // If we specify a non-zero max age, then we will fail to load the store if its age
                // (i.e. now - write date) exceeds it. A negative age probably indicates a future
                // write date.

                if ((maxAge <= 0) || (
                        (datastoreAge >= 0) && (datastoreAge <= maxAge))) {
                    playlist = this.store.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about playlists that pass the age test.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            } else if (this.store.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file gets its own status, so the not-loaded broadcast can carry NOT_FOUND
            // instead of ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Sets SAVING itself because the expand path calls it without going through the save action. A
     * null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING with
     * whatever filename was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.store = new Playlist.PlaylistStore(playlist);

            try {
                this.store.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Each status change is written through with a synchronous commit, so readStatus elsewhere in
     * the app sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        this.persistStatus(Audioplayer_1602329618_204fdf02d1_PlaylistManager.STATUS_PROPERTY, status);
    }

    /**
     * Sends the current status name; the filename and id are added only when non-null, so
     * receivers may find either one absent.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent error = new Intent();
        error.setAction(Audioplayer_1602329618_204fdf02d1_PlaylistManager.ERROR_BROADCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.STATUS_EXTRA, this.status.name());

        if (null != filename) {
            error.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA, filename);
        }

        if (null != playlistId) {
            error.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
        }

        this.broadcastManager.sendBroadcast(error);
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1602329618_204fdf02d1_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1602329618_204fdf02d1_PlaylistManager.FILENAME_EXTRA, filename);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String property, PlaylistStatus value) {

        final SharedPreferences preferences = this.getSharedPreferences(
                Audioplayer_1602329618_204fdf02d1_PlaylistManager.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                // Stored by enum name so readStatus can rebuild it with valueOf.
                editor.putString(property, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper packageContext) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = packageContext.getSharedPreferences(
                Audioplayer_1602329618_204fdf02d1_PlaylistManager.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(Audioplayer_1602329618_204fdf02d1_PlaylistManager.STATUS_PROPERTY)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    Audioplayer_1602329618_204fdf02d1_PlaylistManager.STATUS_PROPERTY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper packageContext) {

        final PlaylistStatus status = Audioplayer_1602329618_204fdf02d1_PlaylistManager.readStatus(packageContext);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper packageContext) {

        final PlaylistStatus status = Audioplayer_1602329618_204fdf02d1_PlaylistManager.readStatus(packageContext);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper packageContext) {

        final PlaylistStatus status = Audioplayer_1602329618_204fdf02d1_PlaylistManager.readStatus(packageContext);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getPackagePrefix() {

        return PACKAGE_PREFIX;
    }

    static Playlist getLoadedPlaylist() {

        return Audioplayer_1602329618_204fdf02d1_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {

        Audioplayer_1602329618_204fdf02d1_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
}
