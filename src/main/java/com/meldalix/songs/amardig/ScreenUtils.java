/*
 * Reads the current orientation and display size from the context's resources.
 */
package com.meldalix.songs.amardig;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager needs to size its columns.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Any orientation other than landscape, including an undefined one, gives false.
     */
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in portrait, that is its shorter side, in pixels.
     */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same result in either orientation: a 1080 by 1920
        // display gives 1080 both ways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
