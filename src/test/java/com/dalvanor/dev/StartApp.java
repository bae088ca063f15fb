package com.dalvanor.dev;

import static com.dalvanor.dev.Robo.runNext;
import static com.dalvanor.dev.Robo.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app here: its launcher activity under Robolectric, opened on the playlist file given
 * by -Dplaylist (example/playlist.json by default), and prints the grid it shows. Not part of the
 * test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        File playlist = new File(System.getProperty("playlist", "example/playlist.json")).getAbsoluteFile();
        Audioplayer_1600763938_e254845a0d activity = Robolectric.buildActivity(Audioplayer_1600763938_e254845a0d.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(playlist))).setup().get();
        runNext(Audioplayer_1600763938_e254845a0d_PlaylistManager.class);
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> grid.getChildCount() > 0);
        System.out.println("Player screen on " + playlist + ": "
                + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
