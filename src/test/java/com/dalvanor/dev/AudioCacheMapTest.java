/*
 * Robolectric tests for AudioCacheMap: relative partial paths and how they resolve into full file
 * paths, merging one map into another, and evicting the eldest entry once capacity is passed. The
 * eviction test also checks that the evicted entry's file is deleted and that each removal is
 * reported to the listener with its outcome.
 */
package com.dalvanor.dev;

import static com.dalvanor.dev.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void partialPathIsRelativeToDirectory() {
        // Capacity 10 and no listener; nothing is evicted in this test.
        AudioCacheMap map = new AudioCacheMap(10, null);
        String key = "http://example.invalid/music/song.mp3";
        String partial = map.createPartialPath(key);
        assertTrue(partial, partial.endsWith("_song.mp3"));
        assertFalse(new File(partial).isAbsolute());
        // Two calls with the same key give different names, so a new partial file never reuses an
        // earlier download's name.
        assertNotEquals(partial, map.createPartialPath(key));

        // An unknown key gives "" instead of null.
        assertEquals("", map.getFilePath(key));
        map.setPath(key, partial);
        assertEquals(partial, map.getPartialPath(key));
        assertEquals(new File(map.getDirectory(), partial).getPath(), map.getFilePath(key));
    }

    @Test
    public void mergeFromReplacesSameKeys() {
        AudioCacheMap live = new AudioCacheMap(10, null);
        live.setStatus("a", CacheItem.Status.DOWNLOADED);
        live.setCached("a", true);
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("a", CacheItem.Status.ERROR);
        loaded.setStatus("b", CacheItem.Status.QUEUED);

        // Entries of the argument win for keys both maps hold, while keys only the receiver holds,
        // like b, are kept.
        loaded.mergeFrom(live);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("a"));
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("b"));
    }

    @Test
    public void eldestEntryGoesWithItsFile() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // Capacity 2, with a listener that records "key success" for each removal it is told of.
        AudioCacheMap map = new AudioCacheMap(2, (from, path, success) -> results.add(from + " " + success));
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        File file = File.createTempFile("evicted", ".mp3", directory);
        // File.delete cannot remove a directory that still holds a file, so evicting "second" is
        // reported as false.
        File undeletable = new File(directory, file.getName() + ".dir");
        new File(undeletable, "inside").mkdirs();

        map.setPath("first", file.getName());
        map.setPath("second", undeletable.getName());
        // A third key pushes the map past capacity 2, so the eldest entry, "first", is dropped.
        map.setStatus("third", CacheItem.Status.QUEUED);
        assertFalse(map.containsItem("first"));
        assertTrue(map.containsItem("second"));
        // The removal is reported asynchronously, so the test polls instead of checking at once.
        waitFor(() -> results.size() == 1);
        assertFalse(file.exists());

        // A fourth key evicts "second"; its entry goes even though its file stays.
        map.setStatus("fourth", CacheItem.Status.QUEUED);
        waitFor(() -> results.size() == 2);
        assertEquals("[first true, second false]", results.toString());
        assertTrue(map.containsItem("third"));
        // Removes the undeletable directory by hand once the test has used it.
        new File(undeletable, "inside").delete();
        undeletable.delete();
    }
}
