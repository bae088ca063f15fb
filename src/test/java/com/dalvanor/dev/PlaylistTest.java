/*
 * Tests Playlist's loader and expander directly, without the services. The loader must read a file
 * and keep its modification time, yield no playlist once cancelled, and mark itself failed on
 * malformed content. The expander must append new tracks after the old ones and pad missing
 * titles.
 */
package com.dalvanor.dev;

import static com.dalvanor.dev.Robo.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void loaderReadsFileUnlessCancelledOrMalformed() throws Exception {
        File file = new File(app().getFilesDir(), "rules.json");
        Files.write(file.toPath(), PlaylistManagerTest.PLAYLIST.getBytes("UTF-8"));
        // Set after writing, because the write itself updates the modification time; a fixed value
        // lets lastModified be compared exactly.
        file.setLastModified(1600000000000L);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), file.getPath());
        assertEquals(1600000000000L, loader.lastModified);
        assertEquals("Ann", loader.getPlaylist(app()).artist);

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The state is set before load, so load must check it and produce no playlist.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(app(), "rules.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app()));

        // "[]" is valid JSON but not an object, so load throws IOException and hasFailed reports
        // true.
        Files.write(file.toPath(), "[]".getBytes("UTF-8"));
        Playlist.PlaylistLoader malformed = new Playlist.PlaylistLoader();
        try {
            malformed.load(app(), "rules.json");
            fail();
        } catch (IOException expected) {
            assertTrue(malformed.hasFailed());
        }
    }

    @Test
    public void expanderPutsOldTracksFirst() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.files = new String[] {"a.mp3"};
        expander.titles = new String[] {"A"};
        expander.descriptions = new String[] {"old"};
        expander.trackTypes = new String[] {"audio"};
        // Three files but two titles: the missing third title becomes "", giving A, B, "".
        Playlist playlist = expander.addTracks(new String[] {"b.mp3", "c.mp3"}, new String[] {"B"},
                new String[] {"new", "newer"}, new String[] {"audio", "audio"}).build();
        assertArrayEquals(new String[] {"a.mp3", "b.mp3", "c.mp3"}, playlist.files);
        assertArrayEquals(new String[] {"A", "B", ""}, playlist.titles);
        assertArrayEquals(new String[] {"old", "new", "newer"}, playlist.descriptions);
        assertEquals("id name", playlist.id + " " + playlist.name);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        cancelled.cancel();
        // Cancelled before adding, the expander ignores the new tracks and accepts null arrays;
        // with no old files either, the result is empty.
        assertEquals(0, cancelled.addTracks(new String[] {"b.mp3"}, null, null, null).build().files.length);
        assertTrue(cancelled.isCancelled());
    }
}
