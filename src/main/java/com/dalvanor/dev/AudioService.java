/*
 * Keeps the latest loaded or expanded playlist in a volatile static field, so other threads see
 * each update; each call replaces the one before.
 */
package com.dalvanor.dev;

/**
 * The player's side of the playlist managers: it keeps the playlist it is handed.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * @param expanded the expanded playlist
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
