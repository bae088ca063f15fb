/*
 * Holds one cache file's entries in insertion order, capped at maxItems, and converts them to and
 * from a JSON array on disk. Every setter goes through itemFor, so setting anything on a new key
 * adds an entry. That add can evict the eldest entry, whose file a DeleteFileTask then deletes.
 * Reading a missing key gives a fresh default CacheItem, never null. The instance lock guards the
 * item map, and the status listener is called outside that lock.
 */
package com.dalvanor.dev;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, eldest first. Files live under getDirectory(); an entry keeps
 * the path of its file relative to that directory (its partial path).
 */
public class AudioCacheMap {

    /**
     * With maxItems 0, put evicts any entry the moment it is added, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDeleteResult(String from, String path, boolean success);
    }

    /**
     * Each delete task reads this field when its result arrives, so a callback set after an
     * eviction started still hears of it. Null means no one is told.
     */
    DeleteCallback deleteCallback;
    /**
     * Only setStatus calls it. Null means status changes go unreported.
     */
    AudioCache.StatusListener statusListener;

    private final int maxItems;
    /**
     * Keeps insertion order, so the first key is the eldest and is the one put evicts.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The cache directory: a folder under java.io.tmpdir, which Android sets to the app's cache
     * directory.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * @return a new partial path for the key's file, named after the last segment of the key
     */
    String createPartialPath(String key) {
        // Example: a key ending in /a/song.mp3 gives song.mp3 and a path such as
        // 1a2b3c4d_song.mp3. The eight-character random prefix keeps two keys with the same file
        // name from sharing one file.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // Keys without path segments fall back to a fixed file name.
            name = "audio";
        }
        return UUID.randomUUID().toString().substring(0, 8) + "_" + name;
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new item that is not added to the map, so changes made to the
        // returned object are lost.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    String getPartialPath(String key) {
        return getItem(key).path;
    }

    /**
     * @return the directory and the key's partial path, or "" when the key has no path
     */
    String getFilePath(String key) {
        String path = getPartialPath(key);
        // An empty partial path means there is no file yet. Returning "" instead of the bare
        // directory means put, which skips empty paths, never hands the directory itself to a
        // delete.
        if (path.length() == 0) {
            return "";
        }
        return new File(getDirectory(), path).getPath();
    }

    synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * The compare and set happen under the lock, but the listener is called after the lock is
     * released. So the listener never runs while this map's lock is held.
     */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.status != status;
            item.status = status;
        }
        // The field is read once into a local, so a change between the null check and the call
        // cannot break the call.
        AudioCache.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * These are two separately locked steps, so another thread can see the new progress before the
     * new status.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the other map's entries; they replace entries under the same keys.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock first, so the two maps' locks are
        // never held at the same time.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing the key first makes put add it at the newest end; putting over an
                // existing key would keep its old place. The same CacheItem objects end up in both
                // maps.
                items.remove(entry.getKey());
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Callers must hold the lock; every caller is synchronized.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds an entry; past maxItems the eldest entry goes and its file is deleted.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Evicts from the eldest end until the size is within maxItems. This is usually one entry,
        // but every new entry is removed when maxItems is 0.
        while (items.size() > maxItems) {
            final String eldest = items.keySet().iterator().next();
            // The path has to be resolved before the entry is removed, because getFilePath looks
            // the key up.
            final String path = getFilePath(eldest);
            items.remove(eldest);
            if (path.length() > 0) {
                // The delete runs as an AsyncTask, so its result comes later on the main thread,
                // after the entry is already gone.
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(eldest, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the entries to the file as a JSON array, one object an entry, eldest first.
     */
    void write(File file) throws IOException {
        // The JSON is built under the lock and written to disk outside it, so setters are not held
        // up by file I/O.
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writes to a .tmp sibling file and renames it over the target, so an interrupted write
        // does not replace the old file with a truncated one.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a file written by write().
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException                   when it can't be read
     */
    static AudioCacheMap read(File file, int maxItems) throws IOException {
        // The whole file is read into memory, because the JSON array is parsed from one string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        // Has no delete callback, so if the file holds more entries than maxItems, the evicted
        // entries' files are deleted and no one is told.
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown status name; below it
                // becomes an IOException, just like a JSON error.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
