/*
 * Static helpers that read display facts from a Context's resources: a boolean setting and the
 * portrait width in pixels.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display facts ColumnGridLayoutManager fits its columns with.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Whether the grid fits its column count to the width (the column_fitting setting). */
    static boolean isColumnFittingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_fitting);
    }

    /** The screen's width in portrait, in pixels: the smaller side. */
    static int getBaseWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same width in either orientation, e.g. 1080 for a 1080
        // by 2340 screen held either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
