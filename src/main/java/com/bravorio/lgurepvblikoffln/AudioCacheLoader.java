/*
 * Handles load requests one at a time on a background thread. Each request names a cache file,
 * which is read into a fresh AudioCacheMap sized by AudioCacheService.getCapacity. The map is
 * registered under that name only after the read succeeds. The result goes out through
 * AudioCacheSaver.broadcast, so listeners get the request's extras plus FILENAME, whichever way
 * the load ended.
 */
package com.bravorio.lgurepvblikoffln;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file named FILENAME into a new map, registers it with
 * AudioCacheService under that name, and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. Each broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            // The map has no delete listener, and read goes through obtain. So a file holding more
            // entries than the capacity evicts its older unpinned entries during the load and
            // deletes their files without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
            try {
                map.read(file);
                AudioCacheService.register(filename, map);
                result = "com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.ERROR";
            }
        }
        AudioCacheSaver.broadcast(this, result, intent, filename);
    }
}
