/*
 * An immutable holder whose fields requestTags fills from the answer, with "" for any missing key.
 */
package com.dalvanor.dev;

/**
 * The tags that the track-lookup service knows of a track.
 */
public class TrackTags {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackTags(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
