/*
 * Static reads and writes on one private preferences file, separate from SplashModelImpl's cache
 * file. Each save applies in memory at once and is written to the file later.
 */
package com.vallelia.news.splashlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The splash's stored records: the version code first seen and the next entry to show. */
public class SplashCacheHelper {
    private static final String FILE = "splash_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static int getVersion(Context context) {
        // -1 when nothing is saved yet, which differs from any valid version code, since those are
        // positive.
        return prefs(context).getInt("version", -1);
    }

    public static void saveVersion(Context context, int version) {
        prefs(context).edit().putInt("version", version).apply();
    }

    public static int getIndex(Context context) {
        return prefs(context).getInt("index", 0);
    }

    public static void saveIndex(Context context, int index) {
        prefs(context).edit().putInt("index", index).apply();
    }

}
