/*
 * An immutable pair of a track's display title and its file path, built from one Playlist entry.
 */
package com.dalvanor.dev;

/**
 * One track as the player screen shows it.
 */
public class AudioItem {

    public final String title;
    public final String filePath;

    public AudioItem(String title, String filePath) {
        this.title = title;
        this.filePath = filePath;
    }
}
