/*
 * Tests AudioCacheService end to end against a local HTTP server that serves two short audio files
 * and one slow one. Each test sends the service action intents, or calls the CacheController that
 * its ServiceBinder returns, and then checks the recorded broadcasts, the files in app storage and
 * the controller's items. startService builds a fresh service and a fresh broadcast list, so a
 * second call stands for a new process that must load what the first one saved.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are these prefixes plus a name such as DOWNLOAD or SAVE_CACHE, and extras are EXTRA
     * plus a key such as FROM_URI.
     */
    private static final String ACTION = "com.example.kisas.alanbiya.AudioCache.action.";
    private static final String BROADCAST = "com.example.kisas.alanbiya.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.kisas.alanbiya.extra.";

    private Host host;
    private HttpServer server;
    private String a;
    private String b;
    private List<Intent> broadcasts;
    private AudioCacheService service;
    private CacheController cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; each array gives a path, its content type and
        // its body.
        server = Host.serve(0,
                new String[]{"/a.mp3", "audio/mpeg", "first story"},
                new String[]{"/b.mp3", "audio/mpeg", "second story"});
        // Declares four bytes but waits a second before sending them, so a download of this URL is
        // still running when a test cancels it; the interrupt flag is restored if the sleep is cut
        // short.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                Thread.sleep(1000);
                out.write("slow".getBytes());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        b = a.replace("a.mp3", "b.mp3");
        startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A new AudioCacheService, as in a new process, bound through its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private void startService() {
        host = new Host();
        // Recording begins before the service starts so that its first broadcasts are caught; each
        // call makes a new list, so a restarted service's broadcasts are kept apart from the old
        // ones.
        broadcasts = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        Intent start = new Intent(ACTION + "START", null, Host.app(), AudioCacheService.class);
        service = (AudioCacheService) host.start(start);
        // The binder's type argument is erased at runtime, hence the unchecked cast.
        cache = ((ServiceBinder<CacheController>) service.onBind(start)).getService();
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action, null, Host.app(), AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        host.start(intent);
        // Runs the started services, so the test can check the action's results once send returns.
        host.runStartedServices();
    }

    /**
     * Collects one extra from every broadcast with the given action, in the order they were sent;
     * a broadcast without that extra adds null.
     */
    private List<String> broadcast(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    /**
     * Reads a cache file back from app storage, so a test can check what the service wrote there.
     */
    private static AudioCacheMap readCacheFile(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(16, null);
        try (InputStream in = Host.app().openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadsEachUrlOnceIntoTheCache() throws Exception {
        send("DOWNLOAD", "FROM_URI", a);
        send("DOWNLOAD", "FROM_URI", b);

        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && a.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Only a's status broadcasts are kept, because b's are interleaved with them.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertEquals(Arrays.asList(a, b), broadcast("DOWNLOADED", "FROM_URI"));
        // get(1) because b's DOWNLOADED broadcast follows a's.
        assertEquals(cache.getFilePath(b), broadcast("DOWNLOADED", "TO_PATH").get(1));
        assertTrue(cache.getCacheItem(b).saved);
        assertEquals("second story", new String(Files.readAllBytes(new File(cache.getFilePath(b)).toPath()), "UTF-8"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A URL that is already cached is reported as ALREADY_IN_CACHE rather than downloaded
        // again, and the foreground state still ends.
        send("DOWNLOAD", "FROM_URI", a);
        assertEquals(Arrays.asList(a), broadcast("ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        send("DOWNLOAD", "FROM_URI", a);
        final File file = new File(cache.getFilePath(a));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", a);
        // The delete finishes after send returns, so the test waits for its broadcast before
        // checking the file.
        Host.await(() -> !broadcast("DELETED", "FROM_URI").isEmpty());

        assertFalse(file.exists());
        assertEquals(CacheItem.State.READY, cache.getCacheItem(a).state);
        assertFalse(cache.getCacheItem(a).saved);

        // A delete that ends after the service is destroyed is reported all the same.
        send("DOWNLOAD", "FROM_URI", b);
        // Starts the delete through the controller and destroys the service at once, before the
        // delete can report.
        cache.deleteCachedFile(b);
        service.onDestroy();
        Host.await(() -> broadcast("DELETED", "FROM_URI").contains(b));
    }

    @Test
    public void savesTheCacheFileAndLoadsItInANewService() throws Exception {
        cache.setCurrentFile("stories.cache");
        host.runStartedServices();
        cache.setItemSizeAndState(a, 11, CacheItem.State.DOWNLOADED);
        // The empty FILENAME still yields a SAVED broadcast naming stories.cache, the current
        // file.
        send("SAVE_CACHE", "FILENAME", "");
        assertEquals(Arrays.asList("stories.cache"), broadcast("SAVED", "FILENAME"));

        // The new service starts empty, so size 11 and DOWNLOADED can only come from the saved
        // file.
        startService();
        cache.setCurrentFile("stories.cache");
        host.runStartedServices();
        assertEquals(Arrays.asList("stories.cache"), broadcast("LOADED", "FILENAME"));
        assertEquals(11, cache.getCacheItem(a).size);
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(a).state);

        // A file that does not exist yields exactly one ERROR broadcast.
        send("LOAD_CACHE", "FILENAME", "missing.cache");
        assertEquals(1, broadcast("ERROR", "FILE").size());
    }

    @Test
    public void switchingFilesSavesTheOldOne() throws Exception {
        cache.setCurrentFile("one.cache");
        host.runStartedServices();
        cache.setItemState(a, CacheItem.State.READY);

        cache.setCurrentFile("two.cache");
        host.runStartedServices();

        // The entry went to one.cache when the current file changed, and the new current file
        // starts without it.
        assertTrue(readCacheFile("one.cache").contains(a));
        assertFalse(cache.containsFile(a));
    }

    @Test
    public void loadingAnotherFileMergesItAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setState(b, CacheItem.State.READY);
        // Writes a cache file by hand, so loading it must merge b into a cache that already holds
        // a.
        try (OutputStream out = Host.app().openFileOutput("other.cache", 0)) {
            other.writeTo(out);
        }
        cache.setItemState(a, CacheItem.State.READY);

        cache.loadFile("other.cache");
        host.runStartedServices();
        final File file = Host.app().getFileStreamPath("other.cache");
        // The merged file is removed after the load, so the test waits until it is gone.
        Host.await(() -> !file.exists());

        assertTrue(cache.containsFile(a));
        assertTrue(cache.containsFile(b));
        assertEquals(Arrays.asList("other.cache"), broadcast("LOADED", "FILENAME"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // Starts the downloader directly with a different cache filename, so the finished download
        // must be recorded in that file and not in the service's current cache.
        Intent download = new Intent(Host.app(), FileDownloader.class);
        download.putExtra(EXTRA + "FROM_URI", a);
        String path = new File(Host.app().getCacheDir(), "a.mp3").getPath();
        download.putExtra(EXTRA + "TO_PATH", path);
        download.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache");
        host.start(download);
        host.runStartedServices();

        AudioCacheMap recorded = readCacheFile("elsewhere.cache");
        assertTrue(recorded.isAvailable(a));
        assertEquals(path, recorded.getPath(a));
        assertEquals(Arrays.asList(path), broadcast("DOWNLOADED", "TO_PATH"));
        assertFalse(cache.containsFile(a));
    }

    @Test
    public void anEntryPastTheCapacityHasItsFileDeleted() {
        send("DOWNLOAD", "FROM_URI", a);
        File file = new File(cache.getFilePath(a));
        // Adding as many new keys as the default capacity pushes a, the oldest entry, out of the
        // cache.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setItemState("key" + i, CacheItem.State.READY);
        }
        // Runs the main looper's pending work, so the evicted file's deletion and its DELETED
        // broadcast happen before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertEquals(Arrays.asList(a), broadcast("DELETED", "FROM_URI"));
        assertFalse(cache.containsFile(a));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String slow = a.replace("a.mp3", "slow.mp3");
        cache.download(slow);
        Intent download = shadowOf(Host.app()).getNextStartedService();
        // Calls onStartCommand itself, so the slow download runs while the test continues and can
        // be cancelled while the state is DOWNLOADING.
        host.service(FileDownloader.class).onStartCommand(download, 0, 1);
        Host.await(() -> cache.getCacheItem(slow).state == CacheItem.State.DOWNLOADING);

        cache.cancelDownload(slow);
        host.runStartedServices();

        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(slow).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
