/*
 * Handles save requests one at a time on a background thread, in the foreground from onCreate on.
 * It looks the map up by FILENAME in AudioCacheService's registry and writes it to the app's
 * private file of the same name. Its two static helpers are shared with AudioCacheLoader and
 * AudioCacheUpdater: broadcast reports results, and runInForeground attaches the notification.
 */
package com.bravorio.lgurepvblikoffln;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name, and broadcasts SAVED, or ERROR when there is no such map or the write
 * fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started by startForegroundService must run in the foreground; the download
     * notification's channel and id serve.
     */
    static void runInForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    /**
     * Sends a local broadcast of the action with the request's extras, then FILENAME when given.
     */
    static void broadcast(Context context, String action, Intent request, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the caller's own keys come back with the result;
        // the FILENAME set next overrides any FILENAME the request held.
        intent.putExtras(request);
        if (filename != null) {
            intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME", filename);
        }
        // Local broadcasts reach only receivers registered in this process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any onHandleIntent, so the service is in the foreground before any work
        // starts.
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so both a missing map and a failed write end in ERROR.
        String result = "com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, result, intent, filename);
    }
}
