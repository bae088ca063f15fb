/*
 * Static helpers that read a grid setting and the display size from a context's resources.
 */
package com.dalvanor.dev;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return whether grids fit their span count to the window width (a bool resource)
     */
    static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    /**
     * @return the display's shorter side in pixels: the width base span counts are chosen for
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the same in portrait and landscape; for example, 1080 by 1920 gives
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
