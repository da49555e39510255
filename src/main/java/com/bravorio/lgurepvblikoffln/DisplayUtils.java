/*
 * Reads two grid settings from resources, so each resource qualifier set can give its own value.
 */
package com.bravorio.lgurepvblikoffln;

import android.content.Context;

/**
 * Grid settings, read from the resources.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Whether grids pick their span count from their width. */
    static boolean isAutoSpanEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.auto_span_enabled);
    }

    /** The width, in pixels, that a grid's columns together aim for at its default span count. */
    static int getTargetGridWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
