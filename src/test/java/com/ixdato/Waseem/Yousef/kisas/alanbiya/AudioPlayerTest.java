/*
 * Tests the app as a user meets it: it launches the launcher activity, taps and long-presses rows
 * of the track list, and checks playback, messages and dialogs. A local server stands in for the
 * sample playlist's URLs: a live stream with icy headers, a .pls list whose only entry is
 * relative, and an .m3u list with no entry. The tests treat index 0 as the live stream, 1 as the
 * .pls list, 2 as a plain file and 3 as the .m3u list.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private Host host;
    private HttpServer server;
    private String[] files;
    private Activity player;

    /** Launches the app as Android does, from the manifest's launcher, and runs what it starts. */
    static Activity launch(Host host) throws Exception {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        // The activity class is looked up by the name the launch intent resolves to, and setup
        // takes it through its lifecycle.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.runStartedServices();
        return activity;
    }

    /** Serves the sample playlist's tracks on the port its resources name. */
    static HttpServer serveSampleTracks(String[] files) throws Exception {
        // Uses the port of the first resource URL, so the server answers the URLs the app really
        // holds; entries after the body are header name and value pairs.
        return Host.serve(Uri.parse(files[0]).getPort(),
                new String[]{"/live", "audio/mpeg", "live audio", "icy-name", "Stories FM", "icy-description",
                        "Stories all day", "icy-genre", "Spoken word"},
                new String[]{"/stories.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=first.mp3\n"},
                new String[]{"/more.m3u", "audio/x-mpegurl", "#EXTM3U\n"});
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        files = Host.app().getResources().getStringArray(R.array.playlist_files);
        server = serveSampleTracks(files);
        player = launch(host);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private RecyclerView tracks() {
        return (RecyclerView) player.findViewById(R.id.tracks);
    }

    private List<String> shownTracks() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks().getChildCount(); i++) {
            titles.add(((TextView) tracks().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void showsTheSampleTracksAfterExpandingThenAfterLoading() throws Exception {
        List<String> titles = Arrays.asList(Host.app().getResources().getStringArray(R.array.playlist_titles));
        assertEquals(titles, shownTracks());
        // The first launch expands the sample playlist and saves it to this file.
        assertTrue(Host.app().getFileStreamPath(Audioplayer_1602329618_204fdf02d1.PLAYLIST_FILE).exists());

        // A new Host and a relaunch make the titles come from the saved file, which must be loaded
        // exactly once.
        host = new Host();
        List<Intent> loaded = Host.record(Audioplayer_1602329618_204fdf02d1_PlaylistManager.getPackagePrefix()
                + "broadcast.PLAYLIST_LOADED");
        player = launch(host);
        assertEquals(1, loaded.size());
        assertEquals(titles, shownTracks());
    }

    private void assertPlays(int track, String url) throws Exception {
        tracks().getChildAt(track).performClick();
        // The service starts only after the item is resolved off the main thread, so the test
        // waits for it before running started services.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        host.runStartedServices();
        AudioService service = host.service(AudioService.class);
        // Playing means that the service's player holds the resolved URL and is started, the
        // screen shows "now playing" with the track's title, and the foreground notification
        // carries that title.
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        String title = Host.app().getResources().getStringArray(R.array.playlist_titles)[track];
        assertEquals(player.getString(R.string.now_playing, title),
                ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
        assertEquals(title, shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void aTapPlaysTheTrackAndAPlaylistsFirstEntry() throws Exception {
        assertPlays(2, files[2]);
        assertPlays(1, files[1].replace("stories.pls", "first.mp3"));
    }

    @Test
    public void aTapWhoseResolvingFailsShowsTheKeptMessage() throws Exception {
        tracks().getChildAt(3).performClick();
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No entry in " + files[3], ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog awaitInfoDialog(int track) throws Exception {
        ShadowAlertDialog.reset();
        tracks().getChildAt(track).performLongClick();
        // ProgressDialog is itself an AlertDialog, so the progress dialog shown while the info is
        // fetched is skipped until the info dialog replaces it.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aLongPressShowsTheTracksInfo() throws Exception {
        AlertDialog stream = awaitInfoDialog(0);
        assertTrue(stream.isShowing());
        // A stream's three icy headers and its URL fill the message, each on its own line.
        assertEquals("Name: Stories FM\nDescription: Stories all day\nGenre: Spoken word\nURL: " + files[0],
                shadowOf(stream).getMessage().toString());

        AlertDialog file = awaitInfoDialog(2);
        assertEquals(Host.app().getResources().getStringArray(R.array.playlist_titles)[2], shadowOf(file).getTitle().toString());
        // A plain file has no icy headers, so its dialog shows the track's title and only its URL.
        assertEquals("URL: " + files[2], shadowOf(file).getMessage().toString());
    }

    @Test
    public void anUnreachableStreamShowsThatItsInfoIsUnavailable() throws Exception {
        // With the server stopped the header request fails, which must show a toast and leave the
        // list working.
        server.stop(0);
        tracks().getChildAt(0).performLongClick();
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNotNull(tracks().getAdapter());
    }
}
