/*
 * Holds a playlist as details plus four parallel track arrays, and moves it to and from a JSON
 * file. PlaylistLoader reads a file into a new Playlist through fromJson, or writes its own
 * Playlist through toJson. It records progress in a volatile state that another thread may set to
 * CANCELLED. PlaylistExpander grows the four arrays together as tracks are appended, then build
 * hands them to a new Playlist. The arrays must keep matching lengths, because toJson reads all
 * four at each index of files.
 */
package com.dalvanor.dev;

import android.content.Context;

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

/**
 * A playlist: its details and the parallel arrays of its tracks. It is stored as one JSON object
 * with the details and a "tracks" array of {file, title, description, type} objects.
 */
public class Playlist {

    public String id = "";
    public String name = "";
    public String folder = "";
    public String artist = "";
    public String album = "";
    public String artwork = "";
    /**
     * Index i of files, titles, descriptions and trackTypes describes one track, and toJson walks
     * the length of files, so the other three arrays must be at least that long.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * Loads a playlist from a file, or saves one to it. A file name is taken under the app's
     * files folder, an absolute path as it is. Setting state to CANCELLED stops a load under way.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * The field is volatile so that a CANCELLED written on another thread is seen by load's
         * checks between chunks; load and save themselves write RUNNING, DONE and FAILED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Modification time of the file last loaded or saved, in milliseconds. */
        public long lastModified;
        /**
         * Set by the saving constructor or by a load that reaches DONE; a failed or cancelled load
         * leaves the earlier value in place.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * @return the loaded playlist, or null when none was loaded
         */
        public Playlist getPlaylist(Context context) {
            // Returns the constructor's playlist or the one from the last load that reached DONE,
            // so a later failed load still leaves the earlier playlist here.
            return playlist;
        }

        private static File fileFor(Context context, String filename) {
            File file = new File(filename);
            // For example "a.json" becomes <filesDir>/a.json, while "/data/x/a.json" is used
            // unchanged.
            return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException                   when it can't be read or is malformed
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file and keeps CANCELLED, so
            // starting a load cannot undo a cancel.
            if (isCancelled()) {
                return;
            }
            // RUNNING replaces whatever an earlier run left, so one loader can be used for several
            // loads.
            state = LoadState.RUNNING;
            File file = fileFor(context, filename);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The file is read into memory in 4096-byte chunks, with a cancel check between
                // chunks; a cancel returns at once, keeps CANCELLED, and the try closes the
                // stream.
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // The whole file is decoded as UTF-8 only after every chunk is in, so a multi-byte
                // character split across two chunks is still decoded correctly.
                Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // A cancel that arrives during parsing still wins: the parsed playlist is dropped,
                // and playlist and lastModified keep their old values.
                if (isCancelled()) {
                    return;
                }
                // playlist and lastModified are written before the volatile DONE, so a thread that
                // reads DONE also sees the new playlist.
                playlist = loaded;
                lastModified = file.lastModified();
                state = LoadState.DONE;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped so that callers deal with one exception type; a
                // FileNotFoundException for a missing file passes through unchanged and also sets
                // FAILED.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The JSON goes to a sibling ".tmp" file that is then renamed over the target, so the
         * target itself is never written partway.
         */
        public void save(Context context, String filename) throws IOException {
            // save writes RUNNING without checking, so it replaces a CANCELLED left by an earlier
            // load.
            state = LoadState.RUNNING;
            File file = fileFor(context, filename);
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                // The whole JSON text is built in memory and written in one call.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                // The half-written temp file is removed so that a failed save leaves no ".tmp"
                // behind.
                temp.delete();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // renameTo reports failure by returning false rather than by throwing, so the result
            // is checked and turned into an IOException here.
            if (!temp.renameTo(file)) {
                state = LoadState.FAILED;
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
            // Taken after the rename, so the time belongs to the file now in place at the target.
            lastModified = file.lastModified();
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist with a given id and name from details and tracks: the tracks already in
     * files, titles, descriptions and trackTypes, then those added.
     */
    public static class PlaylistExpander {

        /**
         * These start as null and are replaced with new arrays by each addTracks; while files is
         * null, build keeps Playlist's empty arrays.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public String folder = "";
        public String artist = "";
        public String album = "";
        public String artwork = "";

        private final String id;
        private final String name;
        /**
         * Uses only PENDING, RUNNING, DONE and CANCELLED from the loader's states; volatile so
         * that a cancel from another thread is seen inside addTracks' loop.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        /**
         * Appends one track for each entry of newFiles; a missing title, description or type is
         * left empty. A cancel stops the adding.
         */
        public PlaylistExpander addTracks(String[] newFiles, String[] newTitles,
                                          String[] newDescriptions, String[] newTrackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            // The current track count comes from files alone, and entry pads or cuts the other
            // columns to it: with 2 files and 1 title, the copied second title becomes "".
            int start = files == null ? 0 : files.length;
            // One loop handles the four old and new columns in pairs, so every column comes out
            // with length start + newFiles.length.
            String[][] columns = {files, titles, descriptions, trackTypes};
            String[][] added = {newFiles, newTitles, newDescriptions, newTrackTypes};
            for (int c = 0; c < columns.length; c++) {
                String[] column = new String[start + newFiles.length];
                for (int i = 0; i < start; i++) {
                    column[i] = entry(columns[c], i);
                }
                // After a cancel the unfilled new slots stay null, in this column and in every
                // later one, though all columns still get the full new length.
                for (int i = 0; i < newFiles.length && !isCancelled(); i++) {
                    column[start + i] = entry(added[c], i);
                }
                columns[c] = column;
            }
            // All four fields are replaced together after the loop, so the expander never holds
            // columns of different lengths.
            files = columns[0];
            titles = columns[1];
            descriptions = columns[2];
            trackTypes = columns[3];
            // A cancelled run keeps CANCELLED instead of DONE, so a caller can tell the new tracks
            // are incomplete.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null array, an index past its end or a null element all give "", so short or
            // missing input columns never put nulls into the copied tracks.
            return array != null && index < array.length && array[index] != null ? array[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            // Without any addTracks call, files is null and the Playlist keeps its empty arrays;
            // otherwise it shares the expander's arrays, and a later addTracks builds new arrays
            // rather than changing these.
            if (files != null) {
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
            }
            return playlist;
        }
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // id, tracks and each track's file are required, and a missing one throws JSONException;
        // the other details and track fields fall back to "" through optString.
        playlist.id = json.getString("id");
        playlist.name = json.optString("name");
        playlist.folder = json.optString("folder");
        playlist.artist = json.optString("artist");
        playlist.album = json.optString("album");
        playlist.artwork = json.optString("artwork");
        JSONArray tracks = json.getJSONArray("tracks");
        int count = tracks.length();
        playlist.files = new String[count];
        playlist.titles = new String[count];
        playlist.descriptions = new String[count];
        playlist.trackTypes = new String[count];
        // For {"id":"p","tracks":[{"file":"a.mp3"}]} this gives files ["a.mp3"], titles [""],
        // descriptions [""], trackTypes [""] and name "".
        for (int i = 0; i < count; i++) {
            JSONObject track = tracks.getJSONObject(i);
            playlist.files[i] = track.getString("file");
            playlist.titles[i] = track.optString("title");
            playlist.descriptions[i] = track.optString("description");
            playlist.trackTypes[i] = track.optString("type");
        }
        return playlist;
    }

    static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        // org.json's put with a null value removes the key, so a null title is written with no
        // "title" field, which fromJson reads back as "".
        for (int i = 0; i < playlist.files.length; i++) {
            tracks.put(new JSONObject()
                    .put("file", playlist.files[i])
                    .put("title", playlist.titles[i])
                    .put("description", playlist.descriptions[i])
                    .put("type", playlist.trackTypes[i]));
        }
        // These are the keys fromJson reads, so a saved playlist loads back with the same details
        // and tracks.
        return new JSONObject()
                .put("id", playlist.id)
                .put("name", playlist.name)
                .put("folder", playlist.folder)
                .put("artist", playlist.artist)
                .put("album", playlist.album)
                .put("artwork", playlist.artwork)
                .put("tracks", tracks);
    }
}
