package com.bravorio.lgurepvblikoffln;

import static com.bravorio.lgurepvblikoffln.Host.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private Host.Server server;
    private Host.Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new Host.Server();
        broadcasts = new Host.Broadcasts(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DOWNLOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        // LocalBroadcastManager outlives a test: the service's receivers must go with it.
        controller.destroy();
    }

    private void command(String action, String filename, boolean onlyIfChanged) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(PREFIX + "extra.FILENAME", filename);
        intent.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", onlyIfChanged);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private String download(String name) throws Exception {
        String url = server.serve("/" + name, "audio/mpeg", name.getBytes(StandardCharsets.UTF_8));
        service.queueDownload(url);
        Host.runStartedServices();
        return url;
    }

    private static AudioCacheMap readBack(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        map.read(Host.context().getFileStreamPath(filename));
        return map;
    }

    @Test
    public void saveCacheWritesTheEntriesToTheFileUnlessNothingChanged() throws Exception {
        String first = download("saved1.mp3");
        String second = download("saved2.mp3");

        command("SAVE_CACHE", "save.cache", false);
        assertEquals(Arrays.asList("AudioCacheSaver"), Host.runStartedServices());

        assertEquals("save.cache", broadcasts.last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        AudioCacheMap saved = readBack("save.cache");
        for (String url : Arrays.asList(first, second)) {
            assertEquals(service.getCachedPath(url), saved.getCachedPath(url));
            assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        }

        File file = Host.context().getFileStreamPath("save.cache");
        assertTrue(file.delete());
        command("SAVE_CACHE", "save.cache", true);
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

        service.selectCache("select.cache", true);
        service.setPinned("collected", true);
        assertEquals(Arrays.asList("AudioCacheLoader"), Host.runStartedServices());

        assertEquals("select.cache", broadcasts.last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved").status);
        assertTrue(service.getItem("collected").pinned);
        assertEquals(AudioCacheService.getCacheMap("select.cache"), service.cacheMap);

        command("LOAD_CACHE", "none.cache", false);
        assertEquals(Arrays.asList("AudioCacheLoader"), Host.runStartedServices());
        assertTrue(broadcasts.actions().contains("ERROR"));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        service.selectCache("a.cache", false);
        Host.runStartedServices();
        String url = server.serve("/other.mp3", "audio/mpeg", new byte[10]);
        service.queueDownload(url);
        service.selectCache("b.cache", false);

        assertTrue(Host.runStartedServices().containsAll(Arrays.asList("FileDownloader", "AudioCacheUpdater")));

        AudioCacheMap a = readBack("a.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItem(url).status);
        assertTrue(a.getItem(url).pinned);
        assertTrue(new File(a.getCachedPath(url)).exists());
        assertEquals(url, broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.isCached(url));
    }
}
