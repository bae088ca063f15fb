/*
 * Loads a saved cache file on the IntentService worker thread and registers the map with
 * AudioCacheService. It then reports the result in a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. The FILENAME and MERGE_AND_DELETE extras go back in the broadcast, so a
 * receiver can tell which file it was and whether to merge it.
 */
package com.dalvanor.dev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into an AudioCacheMap, registers it with AudioCacheService under the file's
 * name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename),
                    AudioCacheService.defaultCacheSize());
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent_out = new Intent("com.example.app.AudioCacheLoader.broadcast." + result);
        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
        intent_out.putExtra("com.example.app.extra.FILENAME", filename);
        // A request without the flag reports false.
        intent_out.putExtra("com.example.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_out);
    }
}
