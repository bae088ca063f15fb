/*
 * An immutable carrier for the id from a title lookup, which is later passed to requestTags.
 */
package com.dalvanor.dev;

/**
 * The answer to a lookup by title: the id of the matching track, or null when none matches.
 */
public class TrackLookupResult {

    public final String id;

    public TrackLookupResult(String id) {
        this.id = id;
    }
}
