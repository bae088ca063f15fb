/*
 * Runs one test set against two IntentService playlist managers,
 * Audioplayer_1600763938_e254845a0d_PlaylistManager and
 * Audioplayer_1600763932_b33cc84482_PlaylistManager, labelled "e25" and "b33" by the parameters.
 * Actions and broadcasts are named from a per-class prefix, while extras share one prefix for
 * both. A Robo.Recorder collects the local broadcasts in order, and send returns the first one
 * that arrives after its own start, so each step waits for its own result. Static members are
 * reached by reflection through call: the playlist getter and setter differ in name between the
 * two classes, while readStatus and the is* queries are shared. Statuses are checked both in
 * broadcast extras and in a shared preferences file named after the prefix.
 */
package com.dalvanor.dev;

import static com.dalvanor.dev.Robo.app;
import static com.dalvanor.dev.Robo.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Both playlist managers, through their own actions and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Fills every playlist field, with one track, so save/load round trips and expansion can show
     * which fields survive.
     */
    static final String PLAYLIST = "{\"id\":\"p1\",\"name\":\"Mix\",\"folder\":\"/music\",\"artist\":\"Ann\","
            + "\"album\":\"Best\",\"artwork\":\"cover.png\",\"tracks\":[{\"file\":\"one.mp3\",\"title\":\"One\","
            + "\"description\":\"first\",\"type\":\"audio\"}]}";
    /**
     * Extra names are the same for both managers, unlike action and broadcast names, which carry
     * the class prefix.
     */
    private static final String EXTRA = "com.dalvanor.dev.PlaylistManager.extra.";

    /**
     * Using the label as the name puts e25 or b33 into each reported test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[] {"e25", Audioplayer_1600763938_e254845a0d_PlaylistManager.class},
                new Object[] {"b33", Audioplayer_1600763932_b33cc84482_PlaylistManager.class});
    }

    private final Class<? extends IntentService> type;
    /**
     * Selects the method names and the expected expansion results, which differ between the two
     * managers.
     */
    private final boolean e25;
    /**
     * With a trailing dot, e.g.
     * "com.dalvanor.dev.Audioplayer_1600763938_e254845a0d.PlaylistManager."; the same text without
     * that dot names the managers' shared preferences.
     */
    private final String prefix;
    private ServiceController<? extends IntentService> controller;
    private Robo.Recorder recorder;
    /**
     * Each startCommand gets the next id, as the system would number them.
     */
    private int startId;

    public PlaylistManagerTest(String name, Class<? extends IntentService> type) {
        this.type = type;
        e25 = name.equals("e25");
        prefix = "com.dalvanor.dev.Audioplayer_" + (e25 ? "1600763938_e254845a0d" : "1600763932_b33cc84482")
                + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        // Created without an intent; nothing is handled until send delivers one through the same
        // controller.
        controller = Robolectric.buildService(type).create();
        recorder = new Robo.Recorder(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Object call(String method, Object... args) throws Exception {
        // Takes the first declared method with the name, so overloads are not told apart; invoking
        // on null requires it to be static.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Playlist current() throws Exception {
        return (Playlist) call(e25 ? "getCurrentPlaylist" : "getLoadedPlaylist");
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", (ContextWrapper) app());
    }

    /** Sends an action and waits for the next broadcast. */
    private Intent send(String action, String filename, Object... extras) {
        // A null filename leaves the extra out, which the error cases use.
        Intent intent = new Intent(prefix + "action." + action);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        // Extras come as name/value pairs, e.g. ("FILES_RES_ID", 17) becomes an int extra; any
        // value that is not an Integer is cast to Boolean, so another type throws
        // ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            }
        }
        // Counting first means the broadcast returned is the first one after this start, not one
        // left over from an earlier step.
        int before = recorder.received.size();
        // The work happens off the test thread, so the result is only awaited afterwards.
        controller.withIntent(intent).startCommand(0, ++startId);
        // CANCEL gets no broadcast of its own here, so waiting for one would time out.
        if (action.equals("CANCEL")) {
            return null;
        }
        waitFor(() -> recorder.received.size() > before);
        return recorder.received.get(before);
    }

    private static File write(String name, String text) throws IOException {
        File file = new File(app().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static Playlist playlist() throws Exception {
        return Playlist.fromJson(new org.json.JSONObject(PLAYLIST));
    }

    @Test
    public void loadKeepsFreshPlaylist() throws Exception {
        write("list.json", PLAYLIST);
        Intent loaded = send("LOAD", "list.json");
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertArrayEquals(new String[] {"One"}, current().titles);
        // The loaded playlist must be the same instance that AudioService.playlist holds.
        assertSame(current(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void failedLoadsReportTheirStatus() throws Exception {
        File old = write("old.json", PLAYLIST);
        // Dated twice the e25 manager's maximum age, so both managers are expected to treat the
        // file as STALE with that one threshold.
        old.setLastModified(System.currentTimeMillis() - 2 * Audioplayer_1600763938_e254845a0d_PlaylistManager.DEF_MAX_AGE_MILLISECS);
        // Truncated JSON, expected to give ERROR_LOADING; none.json is never written, giving
        // NOT_FOUND.
        write("bad.json", "{\"id\":");
        String[][] cases = {{"old.json", "STALE"}, {"none.json", "NOT_FOUND"}, {"bad.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            Intent result = send("LOAD", c[0]);
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
            assertEquals(c[1], result.getStringExtra(EXTRA + "STATUS"));
        }
        // An empty filename is not a not-loaded case; it is reported as an ERROR broadcast.
        Intent error = send("LOAD", "");
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsArrayTracksAndSaves() throws Exception {
        Playlist old = playlist();
        call(e25 ? "setCurrentPlaylist" : "setLoadedPlaylist", old);
        // Borrows a platform string array so no test resources are needed; the same array serves
        // for files, titles, descriptions and types.
        int array = android.R.array.emailAddressTypes;
        String[] added = app().getResources().getStringArray(array);
        // PLAYLIST_EXPANDED arrives first, and the save requested by SAVE_AFTER_EXPANDING is
        // awaited separately below.
        Intent expanded = send("EXPAND", "expanded.json", "FILES_RES_ID", array, "TITLES_RES_ID", array,
                "DESCRIPTIONS_RES_ID", array, "TRACK_TYPES_RES_ID", array, "SAVE_AFTER_EXPANDING", true);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        waitFor(() -> recorder.find(prefix + "broadcast.PLAYLIST_SAVED") != null);

        Playlist result = current();
        assertEquals("p1", result.id);
        assertEquals("Mix", result.name);
        assertSame(result, AudioService.playlist);
        // e25 keeps the old track first and appends the array; b33 replaces the titles with the
        // array but keeps folder and artwork.
        if (e25) {
            assertEquals("One", result.titles[0]);
            assertArrayEquals(added, Arrays.copyOfRange(result.files, 1, result.files.length));
        } else {
            assertArrayEquals(added, result.titles);
            assertEquals("/music", result.folder);
            assertEquals("cover.png", result.artwork);
        }
        // Reading the saved file back must give the same track types as the expanded playlist in
        // memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), "expanded.json");
        assertArrayEquals(result.trackTypes, loader.getPlaylist(app()).trackTypes);

        // With no playlist held, EXPAND has nothing to add to and reports ERROR_EXPANDING.
        call(e25 ? "setCurrentPlaylist" : "setLoadedPlaylist", (Playlist) null);
        Intent error = send("EXPAND", null);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesFileThatLoadsBack() throws Exception {
        call(e25 ? "setCurrentPlaylist" : "setLoadedPlaylist", playlist());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send("SAVE", "saved.json").getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing the playlist first makes the comparison below depend on what LOAD read from the
        // file.
        call(e25 ? "setCurrentPlaylist" : "setLoadedPlaylist", (Playlist) null);
        send("LOAD", "saved.json");
        // Comparing the JSON forms checks every serialised field at once.
        assertEquals(Playlist.toJson(playlist()).toString(), Playlist.toJson(current()).toString());

        // Without a filename, SAVE reports ERROR_SAVING.
        Intent error = send("SAVE", null);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadUnderWay() throws Exception {
        File pipe = new File(app().getFilesDir(), "pipe.json");
        // A named pipe: opening it to read blocks until a writer appears, which holds the load in
        // progress; this needs a host with mkfifo.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        // Started directly rather than through send, because LOAD broadcasts nothing until it
        // finishes and send would wait on that.
        controller.withIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", pipe.getPath()))
                .startCommand(0, ++startId);
        // The manager records LOADING in its preferences before the read blocks, so this shows the
        // load is under way.
        waitFor(() -> app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", "").equals("LOADING"));
        // The cancel has to reach the manager while LOAD is still blocked on the pipe.
        send("CANCEL", null);
        // Opening the pipe for writing releases the blocked load so it can notice the cancellation
        // and finish.
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write(PLAYLIST.getBytes("UTF-8"));
            } catch (IOException e) {
                // the load was given up before the pipe opened
            }
        });
        // A daemon thread cannot keep the JVM alive if it stays stuck opening the pipe.
        writer.setDaemon(true);
        writer.start();
        // Exactly one broadcast is expected: the cancelled load's ERROR, with no PLAYLIST_LOADED.
        waitFor(() -> recorder.received.size() == 1);
        assertEquals(prefix + "broadcast.ERROR", recorder.received.get(0).getAction());
        assertEquals("CANCELLED_LOADING", recorder.received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesReadStoredStatus() throws Exception {
        // With no status stored yet, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Each expected string is isLoading isSaving isExpanding: EXPANDING counts as all three,
        // SAVING as saving only and LOADING as loading only.
        String[][] cases = {{"EXPANDING", "true true true"}, {"SAVING", "false true false"},
                {"LOADING", "true false false"}};
        for (String[] c : cases) {
            // commit writes synchronously, so the queries that follow see the new status.
            app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                    .putString("STATUS", c[0]).commit();
            assertEquals(c[1], call("isLoading", app()) + " " + call("isSaving", app()) + " "
                    + call("isExpanding", app()));
        }
    }
}
