/*
 * Sends blocking HTTP GETs to a base URL and parses each answer body as one JSON object. lookup
 * turns a title into a TrackLookupResult and gives that result, or an error, to a Callback on the
 * calling thread. requestTags turns a match's id into TrackTags and posts them to the main looper.
 * Both URL-encode their value and go through get, which turns every failure into a LookupException
 * carrying the HTTP code, UNREACHABLE or UNREADABLE.
 */
package com.dalvanor.dev;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the track-lookup web service: GET track?title=T answers {"id": ...} for a match and
 * {} for none; GET tags?id=I answers {"artist", "album", "genre"}. Its calls block, so they run
 * off the main thread.
 */
public class TrackLookup {

    /** statusCode of an error: the service can't be reached. */
    static final int UNREACHABLE = -1;
    /** statusCode of an error: the service's answer can't be read. */
    static final int UNREADABLE = -3;

    /**
     * Applied to the connect and to each read separately, so a slow answer can take longer than 10
     * s in total.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface Callback {
        void onResult(TrackLookupResult result);

        /**
         * statusCode is an HTTP status other than 200, or UNREACHABLE or UNREADABLE.
         */
        void onError(String errorMsg, int statusCode);
    }

    private static final class LookupException extends Exception {
        final int statusCode;

        LookupException(String message, int statusCode) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private final String baseUrl;

    public TrackLookup(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Asks for the track with this title; calls the callback on this thread.
     *
     * @return true when the callback got a result, false when it got an error
     */
    public boolean lookup(String title, Callback callback) {
        try {
            JSONObject answer = get("track?title=" + encode(title));
            // An answer without an "id" key means no match and gives a null id; an "id" that is
            // present but empty still counts as a match.
            callback.onResult(new TrackLookupResult(answer.has("id") ? answer.optString("id") : null));
            return true;
        } catch (LookupException e) {
            callback.onError(e.getMessage(), e.statusCode);
            return false;
        }
    }

    /**
     * Asks for the tags of a matched track and hands them, or null, to the callback on the main
     * thread.
     */
    public void requestTags(TrackLookupResult match, final TagsCallback callback) {
        TrackTags tags = null;
        try {
            JSONObject answer = get("tags?id=" + encode(match.id));
            // Tag keys missing from the answer become "" through optString instead of failing the
            // request.
            tags = new TrackTags(answer.optString("artist"), answer.optString("album"),
                    answer.optString("genre"));
        } catch (LookupException e) {
            // no tags to be had
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final TrackTags result = tags;
        // The callback always runs on the main thread, and only after requestTags has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTagsReceived(result);
            }
        });
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes a space as "+", so "Blue Moon" becomes "Blue+Moon"; UTF-8 is
            // always available, so the checked exception cannot occur and becomes an
            // AssertionError.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Failures are graded by where they happen: IOException while connecting or reading the status
     * becomes UNREACHABLE, a non-200 status becomes that code with a message like "404 Not Found",
     * and a failed body read or non-object JSON becomes UNREADABLE.
     */
    private JSONObject get(String query) throws LookupException {
        HttpURLConnection connection = null;
        try {
            int code;
            String message;
            try {
                // A malformed URL throws MalformedURLException, an IOException, so it also ends up
                // as UNREACHABLE.
                connection = (HttpURLConnection) new URL(baseUrl + query).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request and blocks until the status line arrives or a
                // timeout fires.
                code = connection.getResponseCode();
                message = connection.getResponseMessage();
            } catch (IOException e) {
                throw new LookupException(e.toString(), UNREACHABLE);
            }
            // Every code other than 200 is an error here, including other 2xx codes such as 204.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new LookupException(code + " " + message, code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                throw new LookupException(e.toString(), UNREADABLE);
            }
        } finally {
            // disconnect runs on every path, including the early throws; connection is still null
            // only when opening the URL failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
