/*
 * Drives AudioCacheService under Robolectric against a local HTTP server from Host. Commands go in
 * through a ServiceController, and the services they start are run by hand with
 * Host.runStartedServices, whose returned names the tests check. A Host.Broadcasts records the
 * listed broadcasts, and the tests assert on map entries, files on disk and the extras of the last
 * broadcast of a kind. One test drives AudioCacheMap's eviction directly.
 */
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
    /**
     * Action prefix of the service's broadcasts; the tests refer to each broadcast by the suffix
     * after it.
     */
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private Host.Server server;
    private Host.Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The cache folder lives on external storage, so the tests mark that storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new Host.Server();
        broadcasts = new Host.Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED");
        // create() runs only onCreate; each command later goes through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        // LocalBroadcastManager outlives a test: the service's receivers must go with it.
        controller.destroy();
    }

    private void command(String action, String extra, String value) {
        start(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value));
    }

    private void start(Intent intent) {
        // Each call delivers one intent with start flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private String serve(String name) {
        // The body is the name's own bytes, so a test can compare a cached file with the name in
        // its URL.
        return server.serve("/" + name, "audio/mpeg", name.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadsTracksIntoTheCacheUnderANotification() throws Exception {
        String first = serve("first.mp3");
        String second = serve("second.mp3");
        command("DOWNLOAD", "FROM_URI", first);
        command("DOWNLOAD", "FROM_URI", second);
        // Queued downloads keep the service in the foreground until they are done.
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());

        assertEquals(Arrays.asList("FileDownloader", "FileDownloader"), Host.runStartedServices());

        for (String url : Arrays.asList(first, second)) {
            CacheItem item = service.getItem(url);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertTrue(service.isCached(url));
            assertTrue(service.getCachedPath(url).startsWith(service.getCacheDirectory()));
            String name = url.substring(url.lastIndexOf('/') + 1);
            // The file's bytes must equal the served body, which serve built from the name.
            assertArrayEquals(name.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        }
        assertEquals(service.getCachedPath(second), broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(2, Collections.frequency(broadcasts.actions(), "DOWNLOADING"));
        // Once the queue has drained, the notification is no longer attached.
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void cachedTracksFailedDownloadsAndEmptyUrlsEndWithoutANotification() throws Exception {
        String url = serve("cached.mp3");
        // Downloads the track first, so the next request finds the URL already cached.
        assertTrue(service.queueDownload(url));
        Host.runStartedServices();

        assertTrue(service.download(url, false, false, null));
        Host.idle();
        assertEquals(url, broadcasts.last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
        // A cached URL starts no service and raises no notification.
        assertEquals(Collections.emptyList(), Host.runStartedServices());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

        String missing = server.url("/missing.mp3");
        assertTrue(service.queueDownload(missing));
        Host.runStartedServices();
        Intent error = broadcasts.last("ERROR");
        // The error message carries the status code of the failed request.
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(missing, error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());

        // An empty URL is refused at once.
        assertFalse(service.queueDownload(""));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = serve("deleted.mp3");
        command("DOWNLOAD", "FROM_URI", url);
        Host.runStartedServices();
        String path = service.getCachedPath(url);

        command("DELETE", "FROM_URI", url);
        // The DELETED broadcast comes later, so the test waits for it.
        Host.await(() -> broadcasts.actions().contains("DELETED"));

        assertEquals(path, broadcasts.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).pinned);
        // The entry stays in the map, reset to READY and unpinned.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsAndSetItemChangeEntriesAndEachStatusChangeIsBroadcast() {
        Host.Broadcasts changes = new Host.Broadcasts(BROADCAST + "STATUS_CHANGE");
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
        start(setItem);
        assertEquals(CacheItem.Status.CANCELLED, bound.getItem(url).status);
        // Setting CANCELLED again is no change, so it must not add a broadcast.
        bound.setItemStatus(url, CacheItem.Status.CANCELLED);
        Host.idle();

        List<String> statuses = new ArrayList<>();
        for (Intent intent : changes.received) {
            assertEquals(url, intent.getStringExtra(PREFIX + "extra.FILE"));
            statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        }
        // Setting the status it already has is no change.
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses);
    }

    @Test
    public void aMapPastItsCapacityDeletesItsLeastRecentlyUsedUnpinnedEntry() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 3, with a listener that records each deletion as the URL and the delete result.
        AudioCacheMap map = new AudioCacheMap(3, (url, path, success) -> deleted.add(url + " " + success));
        File dir = Host.context().getCacheDir();
        for (String url : Arrays.asList("pinned", "used", "oldest", "newest")) {
            File file = new File(dir, url);
            file.createNewFile();
            if (url.equals("newest")) {
                // "used" is read again, so "oldest" is now the least recently used of the unpinned.
                map.getItem("used");
            }
            // setFilePath goes through obtain. For newest it adds the fourth entry, and the trim
            // that follows skips pinned and removes oldest, deleting its file and reporting oldest
            // true, which leaves three entries.
            map.setFilePath(url, file.getPath());
            if (url.equals("pinned")) {
                map.setPinned(url, true);
            }
        }

        // Only oldest is deleted, and its delete succeeded.
        assertEquals(Arrays.asList("oldest true"), deleted);
        assertFalse(new File(dir, "oldest").exists());
        assertFalse(map.isCached("oldest"));
        for (String kept : Arrays.asList("pinned", "used", "newest")) {
            assertTrue(kept, map.isCached(kept) && new File(dir, kept).exists());
        }
    }

    private String download(String name) throws Exception {
        String url = serve(name);
        service.queueDownload(url);
        Host.runStartedServices();
        return url;
    }

    private static AudioCacheMap readBack(String filename) throws Exception {
        // A fresh map with the service's capacity, so entries are read back as AudioCacheLoader
        // would read them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        map.read(Host.context().getFileStreamPath(filename));
        return map;
    }

    @Test
    public void saveCacheWritesTheEntriesToTheFileUnlessNothingChanged() throws Exception {
        String first = download("saved1.mp3");
        String second = download("saved2.mp3");

        command("SAVE_CACHE", "FILENAME", "save.cache");
        // SAVE_CACHE starts exactly one AudioCacheSaver.
        assertEquals(Arrays.asList("AudioCacheSaver"), Host.runStartedServices());

        assertEquals("save.cache", broadcasts.last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        AudioCacheMap saved = readBack("save.cache");
        for (String url : Arrays.asList(first, second)) {
            assertEquals(service.getCachedPath(url), saved.getCachedPath(url));
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        }

        File file = Host.context().getFileStreamPath("save.cache");
        assertTrue(file.delete());
        start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "save.cache")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED and nothing changed since the last save, no saver runs, so the
        // deleted file stays gone.
        assertEquals(Collections.emptyList(), Host.runStartedServices());
        assertFalse(file.exists());
    }

    @Test
    public void selectCacheLoadsASavedFileAndMergesTheCurrentEntries() throws Exception {
        service.setItemStatus("saved", CacheItem.Status.DOWNLOADED);
        service.saveCache("select.cache");
        Host.runStartedServices();
        // As after a restart, the file is no longer registered.
        AudioCacheService.register("select.cache", null);

        // The saved entries end up next to an entry added while the load was still queued.
        service.selectCache("select.cache", true);
        service.setPinned("collected", true);
        assertEquals(Arrays.asList("AudioCacheLoader"), Host.runStartedServices());

        assertEquals("select.cache", broadcasts.last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved").status);
        assertTrue(service.getItem("collected").pinned);
        // The service then uses the map registered under the file's name.
        assertEquals(AudioCacheService.getCacheMap("select.cache"), service.cacheMap);

        command("LOAD_CACHE", "FILENAME", "none.cache");
        assertEquals(Arrays.asList("AudioCacheLoader"), Host.runStartedServices());
        // A file that does not exist ends in an ERROR broadcast from the service.
        assertTrue(broadcasts.actions().contains("ERROR"));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        service.selectCache("a.cache", false);
        Host.runStartedServices();
        String url = server.serve("/other.mp3", "audio/mpeg", new byte[10]);
        service.queueDownload(url);
        // The switch happens while the download is still queued.
        service.selectCache("b.cache", false);

        // containsAll, because the order in which the two services ran is not checked.
        assertTrue(Host.runStartedServices().containsAll(Arrays.asList("FileDownloader", "AudioCacheUpdater")));

        AudioCacheMap a = readBack("a.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItem(url).status);
        assertTrue(a.getItem(url).pinned);
        assertTrue(new File(a.getCachedPath(url)).exists());
        assertEquals(url, broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The download is recorded only in a.cache; the current cache, b.cache, does not hold it.
        assertFalse(service.isCached(url));
    }
}
