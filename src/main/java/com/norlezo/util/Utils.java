package com.norlezo.util;

import android.content.Context;

public class Utils {

    /**
     * Rounds to the nearest pixel for the display's density, so 50 dp on a density of 3 is 150 px.
     */
    public static int convertDpToPixels(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
