/*
 * Saves a cache map to its file on a worker thread. It takes the map registered with
 * AudioCacheService under the file name, writes it with AudioCacheMap.write, and broadcasts SAVED
 * or ERROR locally along with the file name. A name with no registered map also gives ERROR.
 * AudioCacheUpdater also uses startInForeground.
 */
package com.dalvanor.dev;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, then broadcasts
 * SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must call startForeground soon after they
     * start (Android O on). The channel is the one AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        // Below O no notification is posted, and the service runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build();
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super on the main thread for each start, so the notification is up before
        // the queued intent is handled.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                // The file is resolved in the app's private files directory, where
                // AudioCacheLoader also reads it.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent_out = new Intent("com.example.app.AudioCacheSaver.broadcast." + result);
        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
        intent_out.putExtra("com.example.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_out);
    }
}
