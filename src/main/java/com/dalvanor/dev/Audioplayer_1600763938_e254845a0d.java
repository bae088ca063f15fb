/*
 * Shows a playlist's tracks in a grid; tapping a track looks it up and shows its tags. On create
 * it asks the playlist manager service to load the path from the intent's data, and it refills the
 * grid when the manager's LOADED broadcast arrives. A tap runs TrackLookup on a single-thread
 * executor, and LookupCallback passes the result to onLookupResult. That either requests tags,
 * which ShowTagsCallback shows, or posts ShowItemDetails; a failed lookup posts ShowLookupFailed.
 * Every ending removes dialog 3 and clears lookingUp through endLookup, and the tag fields on the
 * activity feed dialog 2's views.
 */
package com.dalvanor.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player screen: loads the playlist file it is started with, shows its tracks in a grid and
 * looks a tapped track up (dialog 3 while it runs), then shows its tags (dialog 2).
 */
public class Audioplayer_1600763938_e254845a0d extends Activity {

    private static final String TAG = "Audioplayer";
    private static final int DIALOG_TAGS = 2;
    private static final int DIALOG_LOOKUP = 3;
    /** Columns on a window as wide as the display's shorter side. */
    private static final int GRID_SPAN_COUNT = 2;

    /** The message of the last lookup that could not reach or read the service. */
    String errorMessage;
    /**
     * The callbacks and dialog 2 share these tag fields. fillTagViews copies them into the views,
     * and onPrepareDialog copies them again each time the dialog is shown.
     */
    String tagTitle;
    String tagArtist;
    String tagAlbum;
    String tagGenre;
    String tagComment;
    String tagFilePath;
    /** Set while dialog 2 shows the tags. */
    boolean editingTags;

    /** Set while a lookup runs, so that a second tap starts no second lookup. */
    boolean lookingUp;
    /**
     * Built in onCreate from the track_lookup_url string resource.
     */
    TrackLookup trackLookup;
    /**
     * A single thread runs lookups one after another. onDestroy shuts it down with shutdownNow,
     * which interrupts a lookup that is still running.
     */
    private ExecutorService lookupExecutor;
    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until dialog 2 is first created. Until then fillTagViews does nothing, and
     * onPrepareDialog fills the views once they exist.
     */
    private View tagsView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores the broadcast's extras and reads the manager's current playlist.
            showPlaylist(Audioplayer_1600763938_e254845a0d_PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackLookup = new TrackLookup(getString(R.string.track_lookup_url));
        lookupExecutor = Executors.newSingleThreadExecutor();

        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_SPAN_COUNT));
        grid.setAdapter(adapter);
        setContentView(grid);

        IntentFilter filter = new IntentFilter(
                Audioplayer_1600763938_e254845a0d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Uri data = getIntent().getData();
        // Without a path in the intent's data nothing is loaded, and the grid stays empty.
        if (data != null && data.getPath() != null) {
            startService(Audioplayer_1600763938_e254845a0d_PlaylistManager.createLoadIntent(this, data.getPath()));
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so no playlist broadcast reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        lookupExecutor.shutdownNow();
        super.onDestroy();
    }

    void showPlaylist(Playlist playlist) {
        // Rebuilds the list from scratch, and a null playlist empties the grid. Titles and files
        // are read at the same index, so titles must be at least as long as files.
        items.clear();
        if (playlist != null) {
            for (int i = 0; i < playlist.files.length; i++) {
                items.add(new AudioItem(playlist.titles[i], playlist.files[i]));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks the track up off the main thread; its callbacks come back to the main thread.
     */
    void lookUp(final AudioItem item) {
        // While lookingUp is set, taps are ignored. Only the three ending paths clear it, through
        // endLookup.
        if (lookingUp) {
            return;
        }
        lookingUp = true;
        showDialog(DIALOG_LOOKUP);
        lookupExecutor.execute(() -> {
            // A false return counts as a failure. errorMessage holds whatever onError last
            // recorded and may be null.
            if (!trackLookup.lookup(item.title, new LookupCallback(this, item))) {
                Log.w(TAG, "Track lookup failed: " + errorMessage);
                runOnUiThread(new ShowLookupFailed(this));
            }
        });
    }

    /**
     * A lookup's result, on the lookup thread: a match asks for its tags, no match shows the
     * tags dialog with the item's own details.
     */
    static void onLookupResult(Audioplayer_1600763938_e254845a0d activity, AudioItem item,
                            TrackLookupResult result) {
        // A result with an id counts as a match. A null result, or one without an id, falls back
        // to the item's own details.
        if (result != null && result.id != null) {
            activity.trackLookup.requestTags(result, new ShowTagsCallback(activity, item));
        } else {
            activity.runOnUiThread(new ShowItemDetails(activity, item));
        }
    }

    /** The lookup is over. */
    static void endLookup(Audioplayer_1600763938_e254845a0d activity) {
        // Called on every ending path (tags shown, no match, failure) so the next tap can start a
        // lookup.
        activity.lookingUp = false;
    }

    /** Puts the tag fields into dialog 2's views, once it has them. */
    static void fillTagViews(Audioplayer_1600763938_e254845a0d activity) {
        View view = activity.tagsView;
        // Before dialog 2 has been created there are no views. The fields are kept, and
        // onPrepareDialog copies them in later.
        if (view != null) {
            ((TextView) view.findViewById(R.id.tag_title)).setText(activity.tagTitle);
            ((TextView) view.findViewById(R.id.tag_artist)).setText(activity.tagArtist);
            ((TextView) view.findViewById(R.id.tag_album)).setText(activity.tagAlbum);
            ((TextView) view.findViewById(R.id.tag_genre)).setText(activity.tagGenre);
            ((TextView) view.findViewById(R.id.tag_comment)).setText(activity.tagComment);
            ((TextView) view.findViewById(R.id.tag_file_path)).setText(activity.tagFilePath);
        }
    }

    /** Drops the error message kept from an earlier lookup. */
    static void clearErrorMessage(Audioplayer_1600763938_e254845a0d activity) {
        activity.errorMessage = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the managed-dialog API: showDialog creates a dialog once per id and reuses it until
        // removeDialog drops it. tagsView holds the views of the latest dialog 2.
        if (id == DIALOG_TAGS) {
            tagsView = getLayoutInflater().inflate(R.layout.dialog_tags, null);
            Dialog dialog = new AlertDialog.Builder(this)
                    .setView(tagsView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // editingTags is cleared however the dialog closes, whether by the OK button or
            // otherwise.
            dialog.setOnDismissListener(d -> editingTags = false);
            return dialog;
        }
        if (id == DIALOG_LOOKUP) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track));
            dialog.setIndeterminate(true);
            // Cannot be cancelled, so it closes only when an ending path calls removeDialog.
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so a reused dialog shows the current tag fields.
        if (id == DIALOG_TAGS) {
            fillTagViews(this);
        }
    }

    /**
     * Forwards the outcome of a track lookup for one item to the outer instance.
     */
    static final class LookupCallback implements TrackLookup.Callback {
        final Audioplayer_1600763938_e254845a0d activity;
        final AudioItem audioItem;

        LookupCallback(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem audioItem) {
            this.activity = outerInstance;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(TrackLookupResult result) {
            Audioplayer_1600763938_e254845a0d.onLookupResult(this.activity, this.audioItem, result);
        }

        @Override
        public final void onError(String errorMsg, int statusCode) {
            // Only an unreachable or unreadable service records the error message.
            switch (statusCode) {
            case TrackLookup.UNREACHABLE:
            case TrackLookup.UNREADABLE:
                this.activity.errorMessage = errorMsg;
                break;
            }
        }
    }

    /**
     * Title and file path always come from the item. Artist, album and genre are blank when the result
     * is null.
     */
    static final class ShowTagsCallback implements TagsCallback {
        final Audioplayer_1600763938_e254845a0d activity;
        final AudioItem audioItem;

        ShowTagsCallback(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem audioItem) {
            this.activity = outerInstance;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTagsReceived(TrackTags result) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(DIALOG_LOOKUP);
            Audioplayer_1600763938_e254845a0d.endLookup(this.activity);

            this.activity.tagTitle = this.audioItem.title;

            if (result != null) {
                this.activity.tagArtist = result.artist;
                this.activity.tagAlbum = result.album;
                this.activity.tagGenre = result.genre;
            } else {
                this.activity.tagArtist = "";
                this.activity.tagAlbum = "";
                this.activity.tagGenre = "";
            }
            // The comment is always cleared, whatever the result holds.
            this.activity.tagComment = "";
            this.activity.tagFilePath = this.audioItem.filePath;
            // Fills the views now in case dialog 2 already exists. onPrepareDialog fills them
            // again when the dialog is shown.
            Audioplayer_1600763938_e254845a0d.fillTagViews(this.activity);
            // Set before dialog 2 is shown.
            this.activity.editingTags = true;
            // Drops any message onError recorded, because the tags did arrive.
            Audioplayer_1600763938_e254845a0d.clearErrorMessage(this.activity);
            this.activity.showDialog(DIALOG_TAGS);
        }
    }

    /**
     * Opens dialog 2 with every tag blank except title and file path. Unlike the tags callback,
     * clearErrorMessage runs here before the fields are filled.
     */
    static final class ShowItemDetails implements Runnable {
        final Audioplayer_1600763938_e254845a0d activity;
        final AudioItem audioItem;

        ShowItemDetails(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem audioItem) {
            this.activity = outerInstance;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_LOOKUP);
            Audioplayer_1600763938_e254845a0d.endLookup(this.activity);
            Audioplayer_1600763938_e254845a0d.clearErrorMessage(this.activity);

            this.activity.tagTitle = this.audioItem.title;
            this.activity.tagArtist = "";
            this.activity.tagAlbum = "";
            this.activity.tagGenre = "";
            this.activity.tagComment = "";
            this.activity.tagFilePath = this.audioItem.filePath;
            Audioplayer_1600763938_e254845a0d.fillTagViews(this.activity);
            this.activity.editingTags = true;
            this.activity.showDialog(DIALOG_TAGS);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class ShowLookupFailed implements Runnable {
        final Audioplayer_1600763938_e254845a0d activity;

        ShowLookupFailed(Audioplayer_1600763938_e254845a0d outerInstance) {
            this.activity = outerInstance;
        }

        @Override
        public final void run() {
            // The tag fields are left as they were, and dialog 2 is not shown.
            this.activity.removeDialog(DIALOG_LOOKUP);
            Audioplayer_1600763938_e254845a0d.endLookup(this.activity);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each row is a single TextView, which is both the item view and the title.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    /**
     * An inner class rather than static, because it reads the activity's items and calls lookUp.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView title = new TextView(parent.getContext());
            title.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 16 dp in pixels. For example, at density 2.0 this is 32 px, and the cast drops any
            // fraction.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            title.setPadding(padding, padding, padding, padding);
            return new TrackHolder(title);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.title.setText(item.title);
            // The listener captures this position's item, so rebinding the holder to another
            // position replaces it.
            holder.itemView.setOnClickListener(v -> lookUp(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
