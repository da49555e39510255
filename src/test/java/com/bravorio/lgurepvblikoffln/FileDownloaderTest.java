/*
 * Tests the file-download IntentService against a local HTTP server, checking the broadcasts it
 * sends and the files it leaves behind. setUp gives every test a fresh server, a receiver for the
 * five download actions and a downloads folder under the cache directory, and tearDown stops the
 * server. A test builds an intent with request(), runs it to the end on the test thread with
 * run(), then reads the recorded broadcasts in the order they arrived. The cancel test instead
 * drives the service by hand across two threads, so that the cancel lands while a download is
 * waiting on the server.
 */
package com.bravorio.lgurepvblikoffln;

import static com.bravorio.lgurepvblikoffln.Host.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every download action; Broadcasts.actions() cuts it off, so the tests compare bare
     * names such as "PROGRESS".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private Host.Server server;
    private Host.Broadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new Host.Server();
        // The receiver is made in each test, so its list holds only what that test's runs
        // broadcast.
        broadcasts = new Host.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        // mkdirs returns false when the folder is already there, which is ignored.
        dir = new File(Host.context().getCacheDir(), "downloads");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Intent request(String url, String toPath) {
        Intent intent = new Intent(Host.context(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private static void run(Intent intent) {
        // handleIntent runs onHandleIntent on the calling thread, so the download is over when it
        // returns; idling the main looper then delivers the local broadcasts queued there.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        Host.idle();
    }

    @Test
    public void downloadsToAFileAndIntoAFolderWithProgress() throws Exception {
        byte[] first = "first track".getBytes(StandardCharsets.UTF_8);
        // 3 MiB of the byte 7, more than one buffer's worth, so the second download reports
        // progress twice.
        byte[] second = new byte[3 * 1024 * 1024];
        Arrays.fill(second, (byte) 7);
        File target = new File(dir, "first.mp3");

        run(request(server.serve("/first.mp3", "audio/mpeg", first), target.getPath()));
        // Given only the folder, the service names the file from the URL's last segment, which
        // gives second.mp3.
        run(request(server.serve("/second.mp3", "audio/mpeg", second), dir.getPath()));

        // The second body is larger than the 2 MiB buffer, so it is reported in two chunks.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED",
                "DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        // Index 1 is the first download's only PROGRESS; for the 11-byte body both the progress
        // and the total are 11.
        Intent progress = broadcasts.received.get(1);
        assertEquals(first.length, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", -1));
        assertEquals(first.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", -1));
        // Index 4 is the second download's first PROGRESS, sent after one full buffer of 2 * 1024
        // * 1024 = 2097152 bytes.
        assertEquals(2 * 1024 * 1024, broadcasts.received.get(4).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", -1));
        // The first DOWNLOADED reports the target as an absolute path.
        assertEquals(target.getAbsolutePath(), broadcasts.received.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        File named = new File(dir, "second.mp3");
        assertEquals(named.getAbsolutePath(), broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(first, Files.readAllBytes(target.toPath()));
        assertArrayEquals(second, Files.readAllBytes(named.toPath()));
        // Holds the Accept header of the latest request, which was the second download.
        assertEquals("audio/*", server.lastAccept);
    }

    @Test
    public void refusedTypesFailedRequestsAndMissingParametersAreErrors() throws Exception {
        File target = new File(dir, "page.mp3");
        // The reply type carries a charset parameter and is still refused; the error message names
        // the type, and no file is left behind.
        run(request(server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes(StandardCharsets.UTF_8)), target.getPath()));
        assertTrue(broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());

        // No context serves this path, so the server answers 404, and the error message carries
        // that code.
        run(request(server.url("/missing.mp3"), target.getPath()));
        assertTrue(broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());

        // A null target path gives the invalid-parameters message from resources.
        run(request(server.url("/missing.mp3"), null));
        assertEquals(Host.context().getString(R.string.error_invalid_parameters),
                broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // None of the three failed runs reports a finished download.
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
    }

    @Test
    public void anExistingFileIsKeptWhenOverwriteIsOff() throws Exception {
        File target = new File(dir, "kept.mp3");
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Intent intent = request(server.serve("/kept.mp3", "audio/mpeg", "new".getBytes(StandardCharsets.UTF_8)), target.getPath());
        // With overwrite off and a file already in place, the service reports DOWNLOADED without
        // sending DOWNLOADING.
        intent.putExtra(PREFIX + "extra.OVERWRITE", false);

        run(intent);

        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        // A count of zero shows that no HTTP request was made, so the old content stays.
        assertEquals(0, server.requests);
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelForTheRunningUrlStopsIt() throws Exception {
        // The handler counts down requested once the request arrives, then holds its reply until
        // release is counted down.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = server.serve("/slow.mp3", "audio/mpeg", new byte[1000], requested, release);
        File target = new File(dir, "slow.mp3");
        Intent intent = request(url, target.getPath());
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        // The download runs on a worker thread, as on the host, while the cancel comes on the main thread.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(intent));
        worker.start();
        // Fails if the service's request does not reach the server within 10 seconds.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", url);
        // The cancel comes in through onStartCommand, as the system delivers it, while the worker
        // is still blocked in the server's handler.
        controller.get().onStartCommand(cancel, 0, 2);
        // Only now may the server answer, so the service meets the cancel partway through the
        // download.
        release.countDown();
        worker.join();
        // The service's queue then hands the cancel to onHandleIntent, which must not treat it as a download.
        controller.get().onHandleIntent(cancel);
        // Delivers the broadcasts that both threads queued on the main looper.
        Host.idle();

        assertEquals(url, broadcasts.last("CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        assertFalse(broadcasts.actions().contains("ERROR"));
        assertFalse(target.exists());
    }
}
