/*
 * Handles only the SET_DOWNLOADED action, on a worker thread. It uses the map already registered
 * with AudioCacheService, so memory and the file do not diverge. Failing that, it reads the file,
 * or starts an empty map if the file does not exist. After updating the entry it writes the whole
 * map back. It then broadcasts SAVED with the path and the autoplay extras, or ERROR when reading
 * or writing fails; both broadcasts carry KEY.
 */
package com.dalvanor.dev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one: marks KEY cached and
 * downloaded at PATH in that file's registered map, else in the file itself, saves the file and
 * broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        File file = getFileStreamPath(filename);

        Intent intent_out;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists()
                        ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The separator is appended so that a sibling folder whose name only starts with the
            // directory's name is not treated as inside it.
            String directory = map.getDirectory() + File.separator;
            // Entries store paths relative to the cache directory. For example,
            // <dir>/1a2b3c4d_song.mp3 is stored as 1a2b3c4d_song.mp3, while a path outside the
            // directory is kept whole.
            map.setPath(key, path.startsWith(directory) ? path.substring(directory.length()) : path);
            map.setCached(key, true);
            // May call the map's status listener; a map read from the file here has none.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);

            intent_out = new Intent("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intent_out.putExtra("com.example.app.extra.PATH", path);
            intent_out.putExtra("com.example.app.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false));
            intent_out.putExtra("com.example.app.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            // The error broadcast carries only KEY, with no path or autoplay extras.
            intent_out = new Intent("com.example.app.AudioCacheUpdater.broadcast.ERROR");
        }
        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
        intent_out.putExtra("com.example.app.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_out);
    }
}
