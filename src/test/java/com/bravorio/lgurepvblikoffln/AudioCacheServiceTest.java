package com.bravorio.lgurepvblikoffln;

import static com.bravorio.lgurepvblikoffln.Host.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private Host.Server server;
    private Host.Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new Host.Server();
        broadcasts = new Host.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        // LocalBroadcastManager outlives a test: the service's receivers must go with it.
        controller.destroy();
    }

    private void command(String action, String url) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private String serve(String name) {
        return server.serve("/" + name, "audio/mpeg", name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadsTracksIntoTheCacheUnderANotification() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        command("DOWNLOAD", first);
        command("DOWNLOAD", second);
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        assertEquals(Arrays.asList("FileDownloader", "FileDownloader"), Host.runStartedServices());

        for (String url : Arrays.asList(first, second)) {
            CacheItem item = service.getItem(url);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertTrue(service.isCached(url));
            assertTrue(service.getCachedPath(url).startsWith(service.getCacheDirectory()));
            String name = url.substring(url.lastIndexOf('/') + 1);
            assertArrayEquals(name.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        }
        assertEquals(service.getCachedPath(second), broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(2, Collections.frequency(broadcasts.actions(), "DOWNLOADING"));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void cachedTracksFailedDownloadsAndEmptyUrlsEndWithoutANotification() throws Exception {
        String url = serve("cached.mp3");
        assertTrue(service.queueDownload(url));
        Host.runStartedServices();

        assertTrue(service.download(url, false, false, null));
        Host.idle();
        assertEquals(url, broadcasts.last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(Collections.emptyList(), Host.runStartedServices());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

        String missing = server.url("/missing.mp3");
        assertTrue(service.queueDownload(missing));
        Host.runStartedServices();
        assertTrue(broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

        assertFalse(service.queueDownload(""));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = serve("deleted.mp3");
        command("DOWNLOAD", url);
        Host.runStartedServices();
        String path = service.getCachedPath(url);

        command("DELETE", url);
        Host.await(() -> broadcasts.actions().contains("DELETED"));

        assertEquals(path, broadcasts.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsAndSetItemChangeEntriesAndEachStatusChangeIsBroadcast() {
        AudioCacheService bound = ((AudioCacheBinder<AudioCacheService>)
                service.onBind(new Intent(Host.context(), AudioCacheService.class))).getService();
        String url = "http://127.0.0.1/entry.mp3";

        bound.setItemStatus(url, CacheItem.Status.QUEUED);
        bound.setPinned(url, true);
        assertTrue(bound.getItem(url).pinned);
        assertTrue(bound.isDownloading(url));
        assertFalse(bound.isCached(url));

        Intent setItem = new Intent(PREFIX + "AudioCache.action.SET_ITEM");
        setItem.putExtra(PREFIX + "extra.FROM_URI", url);
        setItem.putExtra(PREFIX + "extra.STATUS", "CANCELLED");
        controller.withIntent(setItem).startCommand(0, 2);
        assertEquals(CacheItem.Status.CANCELLED, bound.getItem(url).status);
        bound.setItemStatus(url, CacheItem.Status.CANCELLED);
        Host.idle();

        List<String> changes = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            assertEquals(url, intent.getStringExtra(PREFIX + "extra.FILE"));
            changes.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        }
        // Setting the status it already has is no change.
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), changes);
    }

    @Test
    public void aMapPastItsCapacityDeletesItsLeastRecentlyUsedUnpinnedEntry() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(3, (url, path, success) -> deleted.add(url + " " + success));
        File dir = Host.context().getCacheDir();
        for (String url : Arrays.asList("pinned", "used", "oldest", "newest")) {
            File file = new File(dir, url);
            file.createNewFile();
            if (url.equals("newest")) {
                // "used" is read again, so "oldest" is now the least recently used of the unpinned.
                map.getItem("used");
            }
            map.setFilePath(url, file.getPath());
            if (url.equals("pinned")) {
                map.setPinned(url, true);
            }
        }

        assertEquals(Arrays.asList("oldest true"), deleted);
        assertFalse(new File(dir, "oldest").exists());
        assertFalse(map.isCached("oldest"));
        for (String kept : Arrays.asList("pinned", "used", "newest")) {
            assertTrue(kept, map.isCached(kept) && new File(dir, kept).exists());
        }
    }
}
