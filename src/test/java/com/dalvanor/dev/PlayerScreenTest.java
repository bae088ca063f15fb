/*
 * Drives the launcher activity Audioplayer_1600763938_e254845a0d under Robolectric. Each test
 * writes a two-track playlist into the app's files directory and opens it with an ACTION_VIEW
 * intent. It then runs the playlist manager service that the activity started and waits until the
 * grid holds two item views. Tapping an item is expected to show a progress dialog while the track
 * is looked up over HTTP on the port from track_lookup_url, then the tag dialog once editingTags
 * turns true. A TrackLookupServer seeded with a one-row catalogue answers those lookups, and
 * tearDown stops it. Tests that never start it see refused connections, and one test listens on
 * the port itself to count requests.
 */
package com.dalvanor.dev;

import static com.dalvanor.dev.Robo.app;
import static com.dalvanor.dev.Robo.runNext;
import static com.dalvanor.dev.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;

import tracklookup.TrackLookupServer;

/** The launcher activity, started on a playlist file, against the track-lookup stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Only the first title matches the catalogue row written by startServer, and that row is
     * lower-case, so position 0 is expected to be found despite case and position 1 to be unknown.
     */
    private static final String PLAYLIST = "{\"id\":\"screen\",\"tracks\":["
            + "{\"file\":\"/music/morning.mp3\",\"title\":\"Morning Light\"},"
            + "{\"file\":\"/music/unknown.mp3\",\"title\":\"Unknown Tune\"}]}";

    /**
     * Stays null unless startServer runs, so tests that skip it leave nothing listening on the
     * lookup port.
     */
    private TrackLookupServer server;

    private static int port() {
        // The port comes from the app's own track_lookup_url resource, so the server and the raw
        // ServerSocket listen exactly where the activity connects; a URL with no explicit port
        // would give -1 here.
        return URI.create(app().getString(R.string.track_lookup_url)).getPort();
    }

    private void startServer() throws Exception {
        File catalogue = File.createTempFile("catalogue", ".tsv");
        catalogue.deleteOnExit();
        // One tab-separated row of title, artist, album and genre, matching the fields the
        // known-track test reads back; there is no comment column.
        Files.write(catalogue.toPath(), "morning light\tThe Example Band\tFirst Album\tAmbient\n".getBytes("UTF-8"));
        server = TrackLookupServer.start(catalogue.toPath(), port());
    }

    @After
    public void tearDown() {
        // Tests that never started a server leave this null.
        if (server != null) {
            server.stop();
        }
    }

    private static RecyclerView grid(Audioplayer_1600763938_e254845a0d activity) {
        // Expects the RecyclerView to be the activity's whole content view; wrapping it in a
        // layout would make this cast fail.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Audioplayer_1600763938_e254845a0d start() throws Exception {
        File file = new File(app().getFilesDir(), "screen.json");
        Files.write(file.toPath(), PLAYLIST.getBytes("UTF-8"));
        // setup() takes the activity through create, start and resume, so the intent's playlist
        // file has already been handed on when this returns.
        Audioplayer_1600763938_e254845a0d activity = Robolectric.buildActivity(Audioplayer_1600763938_e254845a0d.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // Robolectric only records the service start, so runNext creates and runs the playlist
        // manager; without it nothing loads, the grid stays empty and the next wait times out.
        runNext(Audioplayer_1600763938_e254845a0d_PlaylistManager.class);
        // Two child views means both tracks were bound and laid out, which tap relies on, because
        // findViewHolderForAdapterPosition returns null for a position with no view.
        waitFor(() -> grid(activity).getChildCount() == 2);
        return activity;
    }

    private static void tap(Audioplayer_1600763938_e254845a0d activity, int position) {
        grid(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String tag(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps a track and returns dialog 2 once it shows the tags, after dialog 3 has gone. */
    private static Dialog lookUp(Audioplayer_1600763938_e254845a0d activity, int position) {
        tap(activity, position);
        // The progress dialog must already show on the tap itself, before any looper idling lets
        // the lookup finish.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        waitFor(() -> activity.editingTags);
        // By the time tags are being edited, the progress dialog must have been removed, not
        // merely hidden behind the tag dialog.
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(activity).getDialogById(2);
    }

    @Test
    public void startShowsTitlesInGridFittedToWindow() throws Exception {
        Audioplayer_1600763938_e254845a0d activity = start();
        assertEquals("Morning Light", ((TextView) grid(activity).getChildAt(0)).getText().toString());
        assertEquals("Unknown Tune", ((TextView) grid(activity).getChildAt(1)).getText().toString());
        // Default portrait configuration gives two columns.
        assertEquals(2, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());

        // Adds the landscape qualifier, so the second start() builds a new activity in a wider
        // window, where the grid is expected to fit three columns.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView wide = grid(start());
        GridLayoutManager manager = (GridLayoutManager) wide.getLayoutManager();
        assertEquals(3, manager.getSpanCount());
        // Detaching and reattaching the same manager must keep the fitted count of 3, not fall
        // back to a base value.
        wide.setLayoutManager(null);
        wide.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void gridKeepsBaseSpanCountWhenNotAdaptive() {
        RuntimeEnvironment.setQualifiers("+land");
        Resources resources = app().getResources();
        // Resources that report false for adaptive_grid only, so a ColumnGridLayoutManager built
        // on this context sees adaptation turned off in an otherwise unchanged landscape
        // configuration.
        Resources fixed = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Every other boolean id still comes from the real resources.
                return id != R.bool.adaptive_grid && super.getBoolean(id);
            }
        };
        Context context = new ContextWrapper(app()) {
            @Override
            public Resources getResources() {
                return fixed;
            }
        };
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new ColumnGridLayoutManager(context, 2));
        // The activity only hosts the grid so that it is measured and laid out in the landscape
        // window.
        Robolectric.buildActivity(Audioplayer_1600763938_e254845a0d.class).setup().get().setContentView(grid);
        // Span count is only worth checking after a layout pass has given the grid a width.
        waitFor(() -> grid.getWidth() > 0);
        // Even in landscape, the count stays at the 2 given to the constructor.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void knownTrackShowsServerTags() throws Exception {
        startServer();
        Dialog tags = lookUp(start(), 0);
        assertEquals("Morning Light", tag(tags, R.id.tag_title));
        assertEquals("The Example Band", tag(tags, R.id.tag_artist));
        assertEquals("First Album", tag(tags, R.id.tag_album));
        assertEquals("Ambient", tag(tags, R.id.tag_genre));
        // The catalogue row has no comment field, so the comment view stays empty.
        assertEquals("", tag(tags, R.id.tag_comment));
        // The file path comes from the playlist, not from the server.
        assertEquals("/music/morning.mp3", tag(tags, R.id.tag_file_path));
    }

    @Test
    public void unknownTrackShowsBlankTags() throws Exception {
        startServer();
        Audioplayer_1600763938_e254845a0d activity = start();
        Dialog tags = lookUp(activity, 1);
        assertEquals("Unknown Tune", tag(tags, R.id.tag_title));
        // An unmatched title still opens the tag dialog, with the playlist's title and path and
        // blank server fields.
        assertEquals("", tag(tags, R.id.tag_artist));
        assertEquals("/music/unknown.mp3", tag(tags, R.id.tag_file_path));
        // Dismissing the tag dialog is expected to clear editingTags again.
        tags.dismiss();
        waitFor(() -> !activity.editingTags);
    }

    @Test
    public void unreachableServerShowsToastAndAllowsRetry() throws Exception {
        // No server is started, so the connection to the lookup port is refused.
        Audioplayer_1600763938_e254845a0d activity = start();
        tap(activity, 0);
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        // The toast comes from background work, so the looper is idled until it appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // errorMessage keeps the failure text, which is expected to mention the connection.
        assertTrue(activity.errorMessage.contains("Connect"));

        // The same activity retries once a server is up, and a successful lookup resets
        // errorMessage to null.
        startServer();
        assertEquals("The Example Band", tag(lookUp(activity, 0), R.id.tag_artist));
        assertNull(activity.errorMessage);
    }

    @Test
    public void secondTapWhileLookingUpStartsNoLookup() throws Exception {
        Audioplayer_1600763938_e254845a0d activity = start();
        // The test plays the server itself on the loopback lookup port so it can count
        // connections, with a backlog of 5.
        try (ServerSocket service = new ServerSocket(port(), 5, InetAddress.getLoopbackAddress())) {
            // Both taps happen before any idling, so the second lands while the first lookup is
            // still under way.
            tap(activity, 0);
            tap(activity, 1);
            // Allows ten seconds for the first connection to arrive.
            service.setSoTimeout(10000);
            try (Socket first = service.accept()) {
                InputStream in = first.getInputStream();
                StringBuilder request = new StringBuilder();
                // Reads one byte at a time up to the blank line that ends the request headers.
                while (!request.toString().endsWith("\r\n\r\n")) {
                    request.append((char) in.read());
                }
                // The request must be for the first tapped track; its text is shown if the check
                // fails.
                assertTrue(request.toString(), request.toString().startsWith("GET /track?title=Morning"));
                OutputStream out = first.getOutputStream();
                // An empty JSON object, with Content-Length 2 matching "{}" and the connection
                // closed, so the client reads a complete reply that has no tags.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes("UTF-8"));
                out.flush();
            }
            // Waits one more second for a second connection; the timeout below is the passing
            // outcome.
            service.setSoTimeout(1000);
            try {
                service.accept().close();
                fail("a second lookup was started");
            } catch (SocketTimeoutException expected) {
                // no second lookup
            }
        }
        waitFor(() -> activity.editingTags);
        // An empty reply leaves the title as the playlist's own "Morning Light", and the tag
        // dialog opens for the first track only.
        assertEquals("Morning Light", activity.tagTitle);
    }
}
