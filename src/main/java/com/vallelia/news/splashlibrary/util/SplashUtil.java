/*
 * Reads the display metrics from Resources.getSystem(), which carries no app configuration, and
 * returns them as {width, height} in pixels.
 */
package com.vallelia.news.splashlibrary.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class SplashUtil {
    /** The default ad size: the screen's width and height in pixels. */
    public static int[] defaultSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
