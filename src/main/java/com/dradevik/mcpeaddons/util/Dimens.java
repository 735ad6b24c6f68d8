/*
 * Stateless helpers sharing one Random: dpToPx scales by the system display density, and isInRatio
 * compares a uniform draw in [0,1) with the ratio.
 */
package com.dradevik.mcpeaddons.util;

import android.content.res.Resources;

import java.util.Random;

/**
 * Screen size helpers and the ratio draw that the remote ad settings use.
 */
public class Dimens {

    private static final Random random = new Random();

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * True with probability ratio: 0 or less never, 1 or more always.
     */
    public static boolean isInRatio(double ratio) {
        return random.nextDouble() < ratio;
    }
}
