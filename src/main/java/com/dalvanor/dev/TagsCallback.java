/*
 * A single-method callback that TrackLookup.requestTags posts to once for each request.
 */
package com.dalvanor.dev;

/**
 * Receives a track's tags on the main thread; null when they can't be had.
 */
public interface TagsCallback {
    void onTagsReceived(TrackTags result);
}
