/*
 * Reads two layout settings from app resources, so they can vary with the screen configuration.
 */
package com.RaldaRa.HusamAlrassam;

import android.content.Context;

/** Display settings read from resources. */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** Minimum column width in pixels. */
    static int getMinColumnWidth(final Context context) {
        // getDimensionPixelSize converts for screen density and rounds to whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.min_column_width);
    }
}
