/*
 * Background IntentService that loads, expands and saves one shared playlist. It handles requests
 * one at a time on its worker thread and reports the results by local broadcast. onHandleIntent
 * routes ACTION_LOAD to loadPlaylist, ACTION_EXPAND to a PlaylistBuilder run and ACTION_SAVE to
 * savePlaylist; reads and writes go through a Playlist.PlaylistStore. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save then work from, so a load
 * or setCurrentPlaylist must come first. Each step records a PlaylistStatus both in memory, for
 * the broadcast EXTRA_STATUS, and in shared preferences, so the static status queries work without
 * a service instance.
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

public class Audioplayer_1602328651_25f675a261_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.action.EXPAND";

    /**
     * Actions of the local broadcasts sent for each result. All of them carry CATEGORY_DEFAULT,
     * but only the not-loaded and error broadcasts carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.broadcast.ERROR";

    /**
     * Request extras read from incoming intents; EXTRA_FILENAME is also reused on outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.example.author.kisas.alanbiya.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.author.kisas.alanbiya.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.author.kisas.alanbiya.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.author.kisas.alanbiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.author.kisas.alanbiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.author.kisas.alanbiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.author.kisas.alanbiya.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Reply extras: EXTRA_STATUS holds a PlaylistStatus name, and EXTRA_PLAYLIST_ID holds the id
     * of the playlist concerned.
     */
    public static final String EXTRA_STATUS = "com.example.author.kisas.alanbiya.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.author.kisas.alanbiya.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key under which putStatus stores the status name.
     */
    private static final String STATUS_KEY = "STATUS";

    //The current playlist
    private static Playlist currentPlaylist = null;
    //The status of the current playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The store and builder of the current job are kept in fields so that onStartCommand and
     * onDestroy, on the main thread, can cancel them; volatile covers that access across threads.
     */
    private volatile Playlist.PlaylistStore loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set by ACTION_CANCEL in onStartCommand and checked by the load and expand paths.
     */
    private volatile boolean cancelled = false;
    //The broadcast manager for broadcasting events
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1602328651_25f675a261_PlaylistManager() {
        super("Audioplayer_1602328651_25f675a261_PlaylistManager");
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ strings, but not of the extra keys.
     */
    public static String getPrefix() {
        return "com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager.";
    }

    /**
     * Sets max age 0, which makes loadPlaylist skip the staleness check; without this extra,
     * onHandleIntent applies a 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602328651_25f675a261_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code seed the shared playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both copies of the status: the in-memory one feeds the broadcast extras and the
     * stored one feeds the static queries. Call this before any broadcast that should report the
     * new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS_KEY, status);
    }

    /**
     * Reads the stored status from any context and gives UNKNOWN when none has been written;
     * putStatus stores name(), which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.example.author.kisas.alanbiya.Audioplayer_1602328651_25f675a261.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they still report the last recorded step after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null whenever the playlist is not read: stale, not found, an I/O error, or a header
     * read that was cancelled or failed. A cancelled read leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist result = null;
        // Stored in the field before reading, so a cancel that arrives during read can mark it.
        this.loader = new Playlist.PlaylistStore();
        try {
            // The clock is read before the file, so the time spent reading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            // A cancelled read falls through both branches with a null result, and onHandleIntent
            // then reports CANCELLED_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long diff = now - this.loader.writeTime;
                // Example: now 1,000,000, writeTime 900,000 and max age 50,000 give diff
                // 100,000, so the playlist is stale. A negative diff, from a save time in the
                // future, also counts as stale; a max age of 0 or less skips the check.
                if (maxAgeInMilliSecs > 0 && (diff < 0 || diff > maxAgeInMilliSecs)) {
                    //The playlist is stale, do not load it
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent broadcasts that it
                    // was loaded.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Writes through a new store that wraps the playlist. A null playlist, or a null or empty
     * filename, goes straight to ERROR_SAVING; success returns early, so the error tail runs only
     * for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load store in the field so that a cancel can set this write's state.
            this.loader = new Playlist.PlaylistStore(playlist);
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case the error broadcast carries no filename.
        broadcastError(filename, null);
    }

    /**
     * The broadcast manager is obtained here and not in the constructor because the service is not
     * yet attached to a context when it is constructed.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Create a local broadcast manager for broadcasting events
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any store or builder still active. While the status is SAVING the store is left
     * alone, so a write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
     * never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports it while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit (86,400,000 ms).
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Cancellation takes precedence: any of the three markers reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status sent here gives the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename is an error, and loadPlaylist is not called.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds currentPlaylist with tracks from four string-array resources
                // whose ids come in the extras; each id must name a string-array resource, and the
                // default 0 names none.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured first so the error broadcasts below can name it.
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty; a
                    // missing filename passes this test and then ends as ERROR_SAVING in
                    // savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        // The builder is stored in the field before the resources are read, so a
                        // cancel during addTracks can reach it.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Id, title and these four fields come from the current playlist; only the
                        // tracks come from the resources.
                        this.expander.shortName = playlist.shortName;
                        this.expander.filename = playlist.filename;
                        this.expander.createdOn = playlist.createdOn;
                        this.expander.lastUpdatedOn = playlist.lastUpdatedOn;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }

                    // A builder cancelled during addTracks takes precedence over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // The save is given expanded directly, and its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now: the last playlist loaded, expanded or
                // set through setCurrentPlaylist.
                this.savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, so a cancel takes effect at once instead of waiting behind the job it should
     * stop. super still queues the cancel intent, which then reaches the empty branch in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                        this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status as the reason. The filename and id are added only when they are not
     * null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist in currentPlaylist before sending. The broadcast carries only the
     * filename and id, so receivers get the playlist itself from getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Also replaces currentPlaylist, so getCurrentPlaylist returns the expanded tracks once this
     * broadcast is out.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after a write returned without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
