/*
 * Handles SET_DOWNLOADED requests on a background thread in the foreground, reusing
 * AudioCacheSaver's notification and broadcast helpers. A registered map is changed in place, so a
 * service still holding it sees the entry at once. Otherwise the file is read first, so its other
 * entries survive the write.
 */
package com.bravorio.lgurepvblikoffln;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than the current one.
 * The URL (KEY) becomes downloaded and pinned at PATH in the map registered under
 * AUDIO_CACHE_FILENAME, else in the one read from that file, else in a new one, and the map is
 * written to the file. It broadcasts SAVED, or ERROR when that fails, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.KEY");
        String path = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.PATH");
        String result = "com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Without a registered map, the file's existing entries are read in first so the
                // write keeps them; a missing file starts an empty map.
                map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            // The first of these three calls creates the entry through obtain, keeping the URL out
            // of that trim; the later calls find the entry and do not trim.
            map.setFilePath(url, path);
            map.setStatus(url, CacheItem.Status.DOWNLOADED);
            map.setPinned(url, true);
            map.write(file);
            result = "com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null leaves FILENAME out; the request's own AUDIO_CACHE_FILENAME still travels with its
        // extras.
        AudioCacheSaver.broadcast(this, result, intent, null);
    }
}
