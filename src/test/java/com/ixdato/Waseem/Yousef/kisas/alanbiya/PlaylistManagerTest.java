/*
 * Drives the two playlist managers through Host and checks what they broadcast and keep. Host
 * delivers each intent as Android would and idles the loopers. expandSaveAndLoad chains an EXPAND,
 * the save that follows it and a LOAD of the saved file for either manager. The other tests check
 * the failure statuses, a cancel that arrives while a load waits, and the stored status that
 * isLoading and isSaving read. Each manager has its own action prefix and extra prefix, so every
 * intent and broadcast name is built from the pair that belongs to its manager.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Intent;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1602329618_204fdf02d1_PlaylistManager> PLAYER =
            Audioplayer_1602329618_204fdf02d1_PlaylistManager.class;
    private static final String PLAYER_PREFIX = Audioplayer_1602329618_204fdf02d1_PlaylistManager.getPackagePrefix();
    /**
     * The extra keys are written out in full, while each action prefix comes from the manager's
     * own getter.
     */
    private static final String PLAYER_EXTRA = "com.ixdato.Karim.Nassar.kisas.alanbiya.PlaylistManager.extra.";
    private static final String OTHER_PREFIX = Audioplayer_1602328651_25f675a261_PlaylistManager.getPrefix();
    private static final String OTHER_EXTRA = "com.example.author.kisas.alanbiya.PlaylistManager.extra.";

    private Host host;

    /**
     * A new Host before each test clears LocalBroadcastManager's instance, the audio cache maps
     * and the loaded playlist, so receivers and playlists of one test don't reach the next.
     */
    @Before
    public void setUp() {
        host = new Host();
    }

    private static Playlist base() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("stories", "Stories");
        builder.description = "told in audio";
        builder.shortName = "kisas";
        return builder.build();
    }

    /**
     * Explicit intent, so Host.start finds the service class from its component; the action is
     * prefix + "action." + action, and each extra key is the manager's extra prefix plus the name,
     * e.g. PLAYER_EXTRA + "FILENAME".
     */
    private static Intent intent(Class<?> manager, String prefix, String extra, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, Host.app(), manager);
        intent.putExtra(extra + "FILENAME", filename);
        intent.putExtra(extra + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * The second track, index 1, is checked against index 1 of the files and titles arrays.
     */
    private static void assertSampleTracks(Playlist playlist) {
        assertEquals(4, playlist.tracks.size());
        AudioItem second = playlist.tracks.get(1);
        String[] files = Host.app().getResources().getStringArray(R.array.playlist_files);
        assertEquals(files[1], second.url);
        assertEquals(Host.app().getResources().getStringArray(R.array.playlist_titles)[1], second.title);
        assertEquals("stream", second.type);
    }

    /** EXPAND with SAVE_AFTER_EXPANDING, then a LOAD of the saved file; returns what was loaded. */
    private Playlist expandSaveAndLoad(Class<?> manager, String prefix, String extra) {
        // Registered before the first start, since Host.start idles the loopers and the broadcasts
        // are delivered while it runs.
        List<Intent> broadcasts = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        host.start(intent(manager, prefix, extra, "EXPAND", "stories.playlist"));
        // Host.actions keeps the text after the last dot, so prefix + "broadcast.PLAYLIST_SAVED"
        // reads as PLAYLIST_SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
        // The playlist that AudioService plays from, as the manager's hook leaves it.
        assertSampleTracks((Playlist) Host.fieldValue(AudioService.class, "playlist", null));
        assertTrue(Host.app().getFileStreamPath("stories.playlist").exists());

        // Another playlist replaces the current one, so the tracks that come back must have been
        // read from stories.playlist rather than left in memory.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("other", "Other");
        setCurrent(manager, other.build());
        host.start(intent(manager, prefix, extra, "LOAD", "stories.playlist"));
        // Index 2, because the two broadcasts of the EXPAND stay in the list ahead of it.
        assertEquals("PLAYLIST_LOADED", Host.actions(broadcasts).get(2));
        assertEquals("stories", broadcasts.get(2).getStringExtra(extra + "PLAYLIST_ID"));
        // Each manager keeps its current playlist behind a differently named getter.
        return manager == PLAYER ? Audioplayer_1602329618_204fdf02d1_PlaylistManager.getLoadedPlaylist()
                : Audioplayer_1602328651_25f675a261_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) {
        if (manager == PLAYER) {
            Audioplayer_1602329618_204fdf02d1_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audioplayer_1602328651_25f675a261_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    @Test
    public void playerManagerExpandsSavesAndLoadsThePlaylist() {
        // The expand works on the current playlist, so one is set first.
        setCurrent(PLAYER, base());
        Playlist loaded = expandSaveAndLoad(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA);

        assertSampleTracks(loaded);
        assertEquals("Stories", loaded.title);
        assertEquals("told in audio", loaded.description);
        // After the whole run the stored status is expected back at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602329618_204fdf02d1_PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void otherManagerExpandsSavesAndLoadsThePlaylist() {
        setCurrent(Audioplayer_1602328651_25f675a261_PlaylistManager.class, base());
        Playlist loaded = expandSaveAndLoad(Audioplayer_1602328651_25f675a261_PlaylistManager.class, OTHER_PREFIX, OTHER_EXTRA);

        assertSampleTracks(loaded);
        assertEquals("Stories", loaded.title);
        assertEquals("kisas", loaded.shortName);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602328651_25f675a261_PlaylistManager.getStatus(Host.app()));
    }

    /**
     * Records before starting so that broadcasts sent while Host.start idles are caught.
     */
    private List<Intent> run(Intent intent, String... broadcasts) {
        List<Intent> received = Host.record(broadcasts);
        host.start(intent);
        return received;
    }

    @Test
    public void playerManagerReportsWhyAPlaylistIsNotLoaded() throws Exception {
        String notLoaded = PLAYER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        // No file of that name has been saved, so the load is expected to report NOT_FOUND.
        List<Intent> missing = run(intent(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA, "LOAD", "missing.playlist"), notLoaded);
        assertEquals("NOT_FOUND", missing.get(0).getStringExtra(PLAYER_EXTRA + "STATUS"));

        setCurrent(PLAYER, base());
        host.start(intent(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA, "SAVE", "stories.playlist"));
        // The sleep outlasts the 10 ms MAX_AGE_MILLISECS given below, so the file saved just
        // before counts as stale.
        Thread.sleep(20);
        Intent load = intent(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA, "LOAD", "stories.playlist");
        load.putExtra(PLAYER_EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", run(load, notLoaded).get(0).getStringExtra(PLAYER_EXTRA + "STATUS"));
    }

    @Test
    public void playerManagerReportsFailedExpandsAndSaves() {
        String error = PLAYER_PREFIX + "broadcast.ERROR";
        // Host left the loaded playlist null, and with nothing to expand the EXPAND is expected to
        // end in ERROR_EXPANDING.
        List<Intent> expand = run(intent(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA, "EXPAND", "stories.playlist"), error);
        assertEquals("ERROR_EXPANDING", expand.get(0).getStringExtra(PLAYER_EXTRA + "STATUS"));

        setCurrent(PLAYER, base());
        // A SAVE with a null FILENAME is expected to end in ERROR_SAVING.
        List<Intent> save = run(intent(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA, "SAVE", null), error);
        assertEquals("ERROR_SAVING", save.get(0).getStringExtra(PLAYER_EXTRA + "STATUS"));
    }

    @Test
    public void playerManagerCancelsALoad() throws Exception {
        setCurrent(PLAYER, base());
        // The saved file gives the LOAD something to read, so only the cancel can keep
        // PLAYLIST_LOADED from coming.
        host.start(intent(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA, "SAVE", "stories.playlist"));
        List<Intent> errors = Host.record(PLAYER_PREFIX + "broadcast.ERROR", PLAYER_PREFIX + "broadcast.PLAYLIST_LOADED");
        // Host.service returns the instance that handled the SAVE unless it stopped itself, in
        // which case it builds a fresh one; this instance's worker looper is the one held below.
        Audioplayer_1602329618_204fdf02d1_PlaylistManager manager = host.service(PLAYER);

        // The worker is held while the load and the cancel arrive.
        CountDownLatch held = new CountDownLatch(1);
        new Handler(Host.serviceLooper(manager)).post(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Called directly, not through Host.start, so no looper is idled between the two commands;
        // the start ids 1 and 2 are given by hand.
        manager.onStartCommand(intent(PLAYER, PLAYER_PREFIX, PLAYER_EXTRA, "LOAD", "stories.playlist"), 0, 1);
        manager.onStartCommand(new Intent(PLAYER_PREFIX + "action.CANCEL", null, Host.app(), PLAYER), 0, 2);
        held.countDown();
        // Idles the worker looper, then the main looper, so the manager's broadcasts are delivered
        // before the checks.
        Host.idle(manager);

        // Only ERROR and no PLAYLIST_LOADED: the cancel reached the load before it finished.
        assertEquals(Arrays.asList("ERROR"), Host.actions(errors));
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(PLAYER_EXTRA + "STATUS"));
    }

    @Test
    public void loadingAndSavingFollowTheStoredStatus() {
        // Each row holds the stored status, the expected isLoading and the expected isSaving; e.g.
        // EXPANDING counts as both loading and saving, FRESH as neither.
        String[][] cases = {{"LOADING", "true", "false"}, {"EXPANDING", "true", "true"},
                {"SAVING", "false", "true"}, {"FRESH", "false", "false"}};
        for (String[] status : cases) {
            // commit writes the status before isLoading and isSaving read it back.
            Host.app().getSharedPreferences(
                    "com.ixdato.Karim.Nassar.kisas.alanbiya.Audioplayer_1602329618_204fdf02d1.PlaylistManager", 0)
                    .edit().putString("STATUS", status[0]).commit();
            // The status text is the assertion message, so a failure names its row.
            assertEquals(status[0], Boolean.parseBoolean(status[1]), Audioplayer_1602329618_204fdf02d1_PlaylistManager.isLoading(Host.app()));
            assertEquals(status[0], Boolean.parseBoolean(status[2]), Audioplayer_1602329618_204fdf02d1_PlaylistManager.isSaving(Host.app()));
        }
        // The last row left FRESH stored, and for it isExpanding must be false.
        assertFalse(Audioplayer_1602329618_204fdf02d1_PlaylistManager.isExpanding(Host.app()));
    }
}
