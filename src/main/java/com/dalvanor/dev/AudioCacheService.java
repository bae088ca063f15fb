/*
 * Keeps one active audio cache map in memory and runs downloads, loads, saves, merges and deletes
 * for it by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, then
 * handling their local result broadcasts in four inner receivers. Those receivers update the
 * active map and send AudioCache.broadcast.* intents to in-app listeners. The fields
 * currentFilename, loadingFilename, savingFilename and queuedFilename record which cache file is
 * active, loading, saving or waiting. lastChangeTime, lastSaveTime and saveStartTime decide
 * whether a save is due. foregroundCount and pendingDownloads track the started downloads that
 * keep the foreground notification up. onCreate must register the receivers before any result can
 * be handled, and onDestroy unregisters them and saves once more.
 */
package com.dalvanor.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the current audio cache and manages downloads into it.
 */

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. A
     * normal load is applied only when it is for the active file. A merge-and-delete load folds
     * another cache file into the active map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge-and-delete mode every outcome returns from this branch, so the
                    // normal-load code below never runs for it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0) {
                            // The active file is never merged into itself. A LOADED broadcast for
                            // currentFilename in this mode leaves deleted false and ends with no
                            // broadcast.
                            if (!filename.equals(currentFilename)) {
                                // getCache returns the map registered under filename. If none is
                                // registered, nothing is merged or deleted, deleted stays false,
                                // and no LOADED broadcast is sent.
                                AudioCacheMap map = getCache(filename);
                                if (map != null) {
                                    if (map != null) {
                                        // The loaded map takes over the service's delete and
                                        // status callbacks because it replaces cache as the active
                                        // map.
                                        map.deleteCallback = deleteCallback;
                                        map.statusListener = statusListener;
                                        // The previous active map is merged into the loaded one.
                                        // This is skipped when both are the same object or when no
                                        // map is active.
                                        if (map != cache && cache != null) {
                                            map.mergeFrom(cache);
                                        }
                                        // The merged map becomes the active cache and is
                                        // registered under currentFilename, not under filename.
                                        // The active file's registry entry therefore points at the
                                        // merged result.
                                        cache = map;
                                        registerCache(currentFilename, cache);
                                    }
                                    // delete the file
                                    File file = getFileStreamPath(filename);
                                    // getFileStreamPath resolves filename inside the app's private
                                    // files directory. Its callback ignores the result, so no
                                    // broadcast follows the delete.
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Callback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // do nothing
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    // The notfound_ flag makes later mergeAndDeleteCache calls for
                                    // this filename return without starting another loader.
                                    markFileNotFound(AudioCacheService.this, filename);

                                    // Dropping the registry entry means getCache(filename) returns
                                    // null from now on, so a repeated LOADED for the same file
                                    // takes the not-deleted path.
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMap != null) {
                                            cacheMap.remove(filename);
                                        }
                                    }
                                    deleted = true;
                                }
                            }
                        }
                        if (!deleted) {
                            return;
                        }
                        // Merging counts as a change, so hasUnsavedChanges() turns true and the
                        // next saveIfChanged() writes the merged map to currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }

                    // LOADED for any file other than the active one is ignored here, and
                    // loadingFilename is left as it was.
                    if (filename.equals(currentFilename)) {
                        // loadingFilename still equals filename at this point. If setCurrentCache
                        // finds no registered map, its fallback loadCache call returns at once
                        // instead of starting a second load.
                        setCurrentCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The loaded contents are merged into the active map, so the change time
                        // moves forward and the merged result is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // This is cleared only after setCurrentCache, which keeps the in-progress
                        // guard in loadCache active during the switch above.
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only the load recorded in loadingFilename is reported. Clearing it lets
                // loadCache start the same file again, because loadCache refuses a filename equal
                // to loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are silent. Only the in-progress normal load
                // gets a generic error broadcast, which has an empty FILE.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String extra_filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, the missing file is flagged so mergeAndDeleteCache
                // stops retrying it. For the in-progress normal load it is reported as a generic
                // error.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, extra_filename);
                } else if (extra_filename != null && extra_filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }

    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes acts only when its filename
     * matches savingFilename. It then clears savingFilename and starts any load waiting in
     * queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, to when that save began, so a
                    // change made while it ran still counts as unsaved. After a cancel or error,
                    // hasUnsavedChanges() stays true and the next saveIfChanged() tries again.
                    lastSaveTime = saveStartTime;
                    // Listeners receive SAVED only after lastSaveTime has moved, so a
                    // hasUnsavedChanges() check made in response already sees the save.
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A waiting load starts only once no save is tracked. The queue is cleared
                    // afterwards even when loadCache returned early because that file was already
                    // loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Same as cancel, but listeners get a generic error with an empty FILE instead of
                // a CANCELLED carrying the filename.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the FileDownloader broadcasts DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
     * ERROR. It updates item status in the active map, keeps pendingDownloads and foregroundCount
     * in step, and sends the matching AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            // created in onCreate, freed in onDestroy
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // downloadFile stamps each request with the currentFilename of that moment. Example: a
            // download starts while "a" is active and the user then selects "b". The result
            // carries "a", so it is false here, and the result is applied only if b's map already
            // contains the URI.
            boolean filenameIsCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A DOWNLOADING for another file whose URI is not in the active map is
                    // dropped. It is neither added to pendingDownloads nor broadcast.
                    if (!filenameIsCurrent && !cache.containsItem(from)) {
                        // stale download
                        return;
                    }
                    String to = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    // setStatus goes through statusListener, which sends STATUS_CHANGE and moves
                    // lastChangeTime, so the item's new state is saved later.
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // This re-adds a URI that downloadFile already added. The set ignores the
                    // duplicate.
                    addPendingDownload(from);

                    broadcastDownloading(from, to);
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean decrement_count = false;
                String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (filenameIsCurrent || cache.containsItem(from)) {
                        String to = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The cached flag and the DOWNLOADED status are set on the active map even
                        // when the download was started for another file, as long as the map
                        // contains the URI.
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // Use PendingIntent to sent Intent.
                        // If the call site has gone away, no more autoplay.
                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Only current-file or pending downloads were counted by downloadFile, so
                        // only they release a count. This test must run before the pending entry
                        // is removed below, or it would always fail for non-current files.
                        if (filenameIsCurrent || isPending(from)) {
                            decrement_count = true;
                        }

                        // clear the pending download even if the item is a stale one
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        // When the last counted download ends, changed state is saved and the
                        // foreground notification is removed. The clamp at zero keeps extra
                        // results from driving the count negative.
                        if (decrement_count) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                // close the notification
                                stopForeground(true);
                            }
                        }
                    }

                    // The item belongs to another cache file; let AudioCacheUpdater record it there.

                    if (!filenameIsCurrent) {
                        // This runs even when the active map took the item above, so the file the
                        // download was started for is updated too. Example: an item is in both "a"
                        // and "b" while "b" is active, and both maps end up marked.
                        String to = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The updater needs the owning filename, the key and the path. If any is
                        // missing, the result for the other file is silently dropped.
                        if (filename == null || filename.isEmpty()
                                || from == null || from.isEmpty()
                                || to == null || to.isEmpty()) {
                            return;
                        }
                        Intent updaterIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The filename, key and path are then set under the
                            // updater's own extra names.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.example.app.extra.KEY", from);
                        updaterIntent.putExtra("com.example.app.extra.PATH", to);
                        // The updater is started as a foreground service. On Android O and later
                        // such a service must call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Progress for a download that is neither current nor in the active map is not
                    // shown.
                    if (!filenameIsCurrent && !cache.containsItem(from)) {
                        return;
                    }
                    // A missing extra reads as 0 for either value.
                    long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    String fileTitle = "";
                    if (filePath != null) {
                        // The title is the text after the last '/', or after the last '\\' when
                        // there is no '/'. Example: "/x/song.mp3" gives "song.mp3", "C:\\d\\t.mp3"
                        // gives "t.mp3", and "t.mp3" stays whole.
                        int posn = filePath.lastIndexOf('/');
                        if (posn < 0) {
                            posn = filePath.lastIndexOf('\\');
                        }
                        if (posn >= 0) {
                            fileTitle = filePath.substring(posn + 1);
                        } else {
                            fileTitle = filePath;
                        }
                    }

                    // The shared builder keeps this content text until a later caller sets
                    // another, which is why downloadFile resets it to "". setProgress takes ints,
                    // so the byte counts are cast.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) length, (int) progress, false)
                            .build();
                    // This reuses the foreground notification's id, so the progress replaces the
                    // content of the notification that startForeground posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!filenameIsCurrent && !cache.containsItem(from)) {
                        return;
                    }
                    cache.setStatus(from, CacheItem.Status.CANCELLED);
                    // Unlike DOWNLOADED, a cancel is not forwarded to AudioCacheUpdater. Listeners
                    // learn of it only through the STATUS_CHANGE that setStatus triggers.
                    if (filenameIsCurrent || isPending(from)) {
                        // clear the pending download even if the item is a stale one
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Releases the count taken in downloadFile. At zero the state is saved and
                        // the notification is removed, the same as after a successful download.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (!filenameIsCurrent && !cache.containsItem(from)) {
                        return;
                    }
                    cache.setStatus(from, CacheItem.Status.ERROR);
                    String error_message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    // With a downloader message, the broadcast carries the key in FILE and that
                    // text in ERROR_MESSAGE. Without one, broadcastError() sends an empty FILE.
                    if (error_message != null && error_message.length() > 0) {
                        Intent intent_out = new Intent();
                        intent_out.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_out.putExtra("com.example.app.extra.ERROR_MESSAGE", error_message);
                        intent_out.putExtra("com.example.app.extra.FILE", from);
                        localBroadcastManager.sendBroadcast(intent_out);
                    } else {
                        broadcastError();
                    }
                    // The count is released only for current-file or pending downloads, matching
                    // the ones downloadFile counted.
                    if (filenameIsCurrent || isPending(from)) {
                        // clear the pending download even if the item is a stale one
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into a cache file other
     * than the active one. The KEY extra is the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            // created in onCreate, freed in onDestroy
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");

                    // Use PendingIntent to sent Intent.
                    // If the call site has gone away, no more autoplay.
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Example: a download starts for "a", the user switches to "b", and b's map
                    // lacks the URI. FileDownloaderReceiver skips the release, the URI stays
                    // pending, and the count is released here. If b's map did contain the URI, it
                    // was released there already, and this branch only sends a second DOWNLOADED.
                    if (isPending(key)) {
                        // clear the pending download even if the item is a stale one
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            // close the notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update releases the pending entry and the count, but it sends no
                    // AudioCache broadcast.
                    if (isPending(key)) {
                        // clear the pending download even if the item is a stale one
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An error is handled like a cancel. Nothing is broadcast, and the pending
                    // entry and count are released only if the URI is still pending.
                    if (isPending(key)) {
                        // clear the pending download even if the item is a stale one
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * A static registry of cache maps keyed by filename, shared by every instance for the life of
     * the process. It is created on first registerCache. A null map is never stored; passing one
     * removes the entry instead.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    LocalBroadcastManager localBroadcastManager;
    /**
     * An empty value means no cache file is selected yet. selectCache then merges the in-memory
     * map into the first file chosen.
     */
    private String currentFilename = "";
    /**
     * Set by loadCache and cleared by the loader receiver. It is null until onCreate sets it to
     * "".
     */
    private String loadingFilename;
    /**
     * A filename whose load waits until the running save ends. An empty value means nothing is
     * waiting.
     */
    private String queuedFilename = "";
    /**
     * While this equals a filename, startSaver will not start a second save of that file.
     */
    private String savingFilename;
    /**
     * Millisecond timestamps. Example: a save starts at 1000, a status change comes at 1500, and
     * SAVED arrives at 2000. lastSaveTime becomes 1000, which is below 1500, so the state still
     * counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * The number of counted downloads still holding the foreground notification. downloadFile
     * increments it, and each result decrements it.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCache.StatusListener listener;
    /**
     * URIs with a download in flight. It is null instead of empty, so every reader goes through
     * isPending or a null check.
     */
    private Set<String> pendingDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The active map. It is null before onCreate and after onDestroy, and every API method checks
     * for that.
     */
    private AudioCacheMap cache;
    /**
     * DeleteCallback is used by cache methods to broadcast results of file deletes.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDeleteResult(String from, String path, boolean success) {
                    // A failed delete sends ERROR with FILE set to the key and a formatted message
                    // that names the path.
                    if (success) {
                        broadcastDeleted(from, path);
                    } else {
                        broadcastErrorMessage(from,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * StatusListener is used for cache to broadcast changes of status.
     */
    private AudioCache.StatusListener statusListener =
            new AudioCache.StatusListener() {

                @Override
                public void onStatusChanged(String key, CacheItem.Status status) {
                    // Every status change counts as unsaved, so download results are written by
                    // the saveIfChanged call that follows them.
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent_out = new Intent();
                    intent_out.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
                    intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_out.putExtra("com.example.app.extra.STATUS", status.name());
                    intent_out.putExtra("com.example.app.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent_out);

                    // The extra listener is told after the broadcast is sent, and only when one is
                    // set.
                    if (listener != null) {
                        listener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * An empty or null filename is ignored, and a null map removes that file's entry.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMap == null)
            cacheMap = new ConcurrentHashMap<>();
        if (cacheMap == null)
            return;
        if (map != null) {
            cacheMap.put(filename, map);
        } else {
            cacheMap.remove(filename);
        }
    }

    /**
     * Returns null for an empty filename, when nothing has been registered yet, or when the
     * filename has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return null;
        }
        if (cacheMap == null)
            return null;
        return cacheMap.get(filename);
    }

    /**
     * Writes "notfound_" plus the filename as true in the "AudioCacheService" preferences. apply()
     * stores it asynchronously. mergeAndDeleteCache reads this flag, and no method in this class
     * clears it.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "notfound_" + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Every new AudioCacheMap this service creates is given this size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // On Android O and later the "audio_cache" channel must exist before
        // getNotificationBuilder's notifications are posted, because that builder uses the same
        // channel id.
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance and hidden on the lock screen, with no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY one is replaced by a new map, so later calls always
        // have a map of their own to update.
        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        } else if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered only once, and onDestroy unregisters it. The
        // filename fields are set to "" so later equals checks compare against a string instead of
        // null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering comes before the final save, so the SAVED result of that save never
        // reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveIfChanged lets the final save run even if a save of the
            // same file was still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may outlive this instance in the static registry, so its callbacks are detached
        // and no longer reach the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START does nothing beyond starting the service.
        // START_NOT_STICKY means the system does not restart the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
        } else {
            // A missing filename falls back to the active one. If both are empty, startSaver
            // ignores the request. With ONLY_IF_CHANGED set, the save is skipped when nothing has
            // changed since the last save.
            if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCacheFile(filename);
                }
            }
            // A missing filename falls back to the active one. loadCache ignores an empty name and
            // a file that is already loading.
            if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                loadCache(filename);
            }
            if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
                // AudioCacheService doesn't support this action.
            }
            // The boolean from downloadFile is discarded, so a refused download is not reported to
            // the sender.
            if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
                String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                downloadFile(from, overwrite, autoplay, pendingIntent);
            }
            if (action.equals("com.example.app.AudioCache.action.DELETE")) {
                String from = intent.getStringExtra("com.example.app.extra.FROM_URI");
                deleteCachedFile(from);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Starts a save only for a non-empty filename with a map, and only if that filename is not
     * already saving. The map is registered first, so getCache(filename) returns it during the
     * save. A save of a different file replaces savingFilename, after which the earlier save's
     * results no longer match.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded at the start so that SAVED sets lastSaveTime to this moment. Changes made
            // during the save stay unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCacheFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Makes filename the active file. A registered map is adopted, with the old active map merged
     * in when doMerge is set. Otherwise a new empty map is registered and a load is started, and
     * the loader's LOADED later fills it in through this method again.
     */
    private void setCurrentCache(String filename, boolean doMerge) {
        AudioCacheMap map = getCache(filename);
        if (map != null) {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (doMerge) {
                if (cache != null && map != cache) {
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        } else {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);

            loadCache(filename);
        }
        // currentFilename is set before any LOADED can arrive, so the loader receiver sees this
        // file as current.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service. Only a repeat of the
     * file already loading is refused. Loading a different file replaces loadingFilename, so
     * results for the earlier file stop matching.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            // don't interrupt an in-progress load
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";  // done, unqueue filename for future loading
        }
    }

    /**
     * Always saves under currentFilename. If no file is selected, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }


    /**
     * These senders share the local broadcast pattern: one action, CATEGORY_DEFAULT, and the
     * extras listeners read.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and there is no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.example.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already on disk and starts no
     * download.
     */
    void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", from);
        intent.putExtra("com.example.app.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", from);
        intent.putExtra("com.example.app.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", from);
        intent.putExtra("com.example.app.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", from);
        intent.putExtra("com.example.app.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped in the same millisecond as the last save's start
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            // ArraySet ignores duplicates, so the repeated add from the DOWNLOADING broadcast is
            // harmless.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    // NEED TO CREATE NotificationChannel before first use of FOREGROUND_SERVICE.
    // This is done once in onCreate() function.
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by the foreground and progress notifications. Settings made here
        // persist, and each caller sets the content text before calling build().
        if (notificationBuilder == null) {
            // Build once.
            // Set text content each time a notification is created.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call takes one count and reposts the foreground notification under the same id. Every
     * result handler releases one count.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /*
    ====================================================

    API

    ====================================================
    */

    boolean isPending(String from) {
        // Null-safe: returns false for a null URI and when no download is pending.
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    // Starts downloading from into the cache unless it is pending or already cached.
    @Override
    public final boolean downloadFile(String from, boolean overwrite, boolean autoplay,
                                PendingIntent pendingIntent) {
        // A repeat request for a pending URI returns true without a new notification or count.
        // This check runs before the cache null check.
        if (isPending(from)) {
            return true;  // already started a download
        }

        if (cache == null || from == null || from.length() == 0) {
            return false;
        }

        // Unless overwrite is set, a cached item whose file exists is marked READY and reported as
        // ALREADY_IN_CACHE, with no download started.
        if (!overwrite) {
            if (cache.isCached(from)) {
                String to = cache.getFilePath(from);
                File file = new File(to);
                if (file.exists()) {
                    // already downloaded
                    cache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, to);
                    return true;
                }
            }
        }

        // When offline, this returns false before any notification or count is taken, so nothing
        // is left to release.
        if (!NetworkUtils.isOnline()) {
            return false;
        }

        // Posted only once a download will start, so each count is released by its result.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // QUEUED goes through statusListener, so listeners see STATUS_CHANGE before the download
        // starts.
        cache.setStatus(from, CacheItem.Status.QUEUED);
        new File(cache.getDirectory()).mkdirs();
        // The partial path is stored on the item before TO_PATH is read back with getFilePath
        // below.
        String path = cache.createPartialPath(from);
        cache.setPath(from, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.app.extra.FROM_URI", from);
        intent.putExtra("com.example.app.extra.TO_PATH", cache.getFilePath(from));
        intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
        // Stamps the active file so that result handlers can tell current downloads from ones
        // begun under another file.
        intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.example.app.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeType = new ArrayList<String>();
        unacceptableMimeType.add("text/html");
        intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeType);

        startService(intent);

        // Marked pending after the start request, so a second call for the same URI returns early.
        addPendingDownload(from);
        return true;
    }

    @Override
    public final void selectCache(String filename) {
        // Example: with "a" active, selecting "b" registers and saves a's map under "a", then
        // makes "b" active with no merge. With no file selected, the first choice merges the
        // in-memory items into that file's map instead.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // The first file chosen keeps the items gathered before any selection by merging
                // them into its map.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(filename, true /*doMerge*/);
                    return;
                }
                registerCache(currentFilename, cache);
                saveCacheFile(currentFilename);
            }
            // Also reached when no map is active. Then no save is started and nothing is merged.
            setCurrentCache(filename, false /*doMerge*/);
        }
    }

    // Calls downloadFile() with:
    //		overwrite = false
    //		autoplay = false
    //		pendingIntent = null
    @Override
    public final boolean download(String from) {
        return downloadFile(from, false, false, null);
    }

    @Override
    public final void mergeAndDeleteCache(String filename) {
        // Skips files flagged notfound_ and the active file. Otherwise it starts the loader in
        // merge-and-delete mode. loadingFilename is not set, so this load does not block or
        // replace a normal load.
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    fileNotFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!fileNotFound) {
                // Don't do this with the current active cache
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.app.extra.FILENAME", filename);
                    intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final void cancelDownload(String from) {
        // Only QUEUED or DOWNLOADING items are cancelled. A request for any other status does
        // nothing.
        if (cache == null || from == null || from.length() == 0) {
            return;
        }

        CacheItem.Status status = cache.getStatus(from);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.app.extra.FROM_URI", from);
            intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
            // The request carries the active filename and a fresh timestamp, the same stamping
            // downloadFile uses.
            startService(intent);
        }
    }

    @Override
    public final boolean deleteCachedFile(String from) {
        // Returns true once a delete has been started or the record has been cleared, not when the
        // delete finishes. The result of the background delete arrives through the callback.
        if (cache == null || from == null || from.length() == 0) {
            return false;  // can't delete from empty cache
        }

        if (!NetworkUtils.isOnline()) {
            return false;  // can't delete when not online now
        }

        if (!cache.isCached(from)) {
            return false;    // can't delete; not in cache
        }

        final String path = cache.getFilePath(from);
        final AudioCacheMap map = cache;
        // With an empty stored path, the method returns true with nothing changed.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                DeleteFileTask task = new DeleteFileTask(
                        new DeleteFileTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                // Runs after the async delete and updates the map that held the
                                // item when the delete began.
                                if (success) {
                                    map.setCached(from, false);
                                    map.setStatus(from, CacheItem.Status.READY);
                                    broadcastDeleted(from, path);
                                } else {
                                    broadcastErrorMessage(from,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                );
                task.execute(path);
            } else {
                // File doesn't exist - make sure cache entry is updated
                cache.setCached(from, false);
                cache.setStatus(from, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * @return the CacheItem for the key, or an empty one when there is no cache
     */
    @Override
    public final CacheItem getCacheItem(String from) {
        // Like the other getters below, it delegates to the active map and falls back to an empty
        // value when no map is active.
        if (cache != null) {
            return cache.getItem(from);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * @return true if the cache has an item for the corresponding key
     */
    @Override
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    /**
     * @return true if a file is cached corresponding to the caller-supplied key
     */
    @Override
    public final boolean hasCachedFile(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * @return an empty string or a file path
     */
    @Override
    public final String getCachedFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * @return an empty string or a file path
     */
    @Override
    public final String getPartialPath(String key) {
        if (cache != null) {
            return cache.getPartialPath(key);
        }
        return "";
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        // These setters delegate to the active map. When no map is active they do nothing, and
        // statusListener then reports no change.
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * @param key      is from-URI
     * @param cached   updates the "is cached" attribute of the cache item
     */
    @Override
    public final void setCached(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Progress values are passed through unchecked, and the range is left to AudioCacheMap.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

}
