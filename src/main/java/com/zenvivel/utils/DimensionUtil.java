/*
 * Multiplies dp by the display density and rounds: 8 dp at density 2.75 gives 22 px.
 */
package com.zenvivel.utils;

import android.content.Context;

public class DimensionUtil {

    /** dp to pixels, rounded. */
    public static int toPx(Context context, Float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
