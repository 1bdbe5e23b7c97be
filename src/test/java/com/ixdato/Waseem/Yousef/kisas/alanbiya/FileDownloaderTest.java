/*
 * Tests FileDownloader as a started service against a local HTTP server and checks the broadcasts
 * it sends, in order, along with the files it writes. Every request refuses text/html, which
 * covers the refusal path; the others cover saving into a folder, a missing source, a kept file
 * and a cancel during a slow response.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.example.kisas.alanbiya.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.kisas.alanbiya.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;
    private HttpServer server;
    private String base;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The page's content type has a charset parameter, yet the refusal test still expects an
        // ERROR, so text/html is matched with the parameter present.
        server = Host.serve(0,
                new String[]{"/story.mp3", "audio/mpeg", "the story's audio"},
                new String[]{"/page", "text/html; charset=utf-8", "<html></html>"});
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        broadcasts = Host.record(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED",
                PREFIX + "ERROR", PREFIX + "CANCELLED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String fromUri, String toPath) {
        Intent intent = new Intent(Host.app(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        File file = new File(folder.getRoot(), "saved.mp3");
        host.start(download(base + "/story.mp3", file.getPath()));
        host.start(download(base + "/story.mp3", folder.newFolder("audio").getPath()));

        // Each download sends DOWNLOADING, PROGRESS and DOWNLOADED, so indexes 2 and 5 are the two
        // DOWNLOADED broadcasts.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                Host.actions(broadcasts));
        assertEquals(file.getAbsolutePath(), broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
        // 17 is the byte length of "the story's audio".
        assertEquals(17L, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        File inFolder = new File(folder.getRoot(), "audio/story.mp3");
        // A folder as target gets a file named after the URL's last path segment.
        assertEquals(inFolder.getAbsolutePath(), broadcasts.get(5).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("the story's audio", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("the story's audio", new String(Files.readAllBytes(inFolder.toPath()), "UTF-8"));
    }

    @Test
    public void refusesAnUnacceptableMediaType() {
        File file = new File(folder.getRoot(), "page.mp3");
        host.start(download(base + "/page", file.getPath()));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), Host.actions(broadcasts));
        assertFalse(file.exists());
    }

    @Test
    public void reportsInvalidParametersWithoutASource() {
        host.start(download(null, folder.getRoot().getPath()));

        // Without a source, no download begins: the only broadcast is an ERROR with the
        // invalid-parameters message.
        assertEquals(Collections.singletonList("ERROR"), Host.actions(broadcasts));
        assertEquals(Host.app().getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File file = folder.newFile("kept.mp3");
        Intent intent = download(base + "/story.mp3", file.getPath());
        intent.putExtra(EXTRA + "OVERWRITE", false);
        host.start(intent);

        // With OVERWRITE false and the file present, nothing is fetched: DOWNLOADED is reported
        // and the empty file keeps length 0.
        assertEquals(Collections.singletonList("DOWNLOADED"), Host.actions(broadcasts));
        assertEquals(0, file.length());
    }

    @Test
    public void cancelsTheRunningDownload() throws Exception {
        // Counted down once the headers are sent, so the cancel is sent while the body is still
        // pending.
        final CountDownLatch requested = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                Thread.sleep(1000);
                out.write("slow".getBytes());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        File file = new File(folder.getRoot(), "slow.mp3");
        // Called directly, so the download runs while this thread sends the cancel.
        host.service(FileDownloader.class).onStartCommand(download(base + "/slow", file.getPath()), 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.example.kisas.alanbiya.FileDownloader.action.CANCEL", null, Host.app(), FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", base + "/slow");
        host.start(cancel);

        // Two CANCELLED broadcasts are expected, and no partial file may remain.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), Host.actions(broadcasts));
        assertFalse(file.exists());
    }
}
