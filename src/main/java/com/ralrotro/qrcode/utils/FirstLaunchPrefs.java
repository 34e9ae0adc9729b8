/*
 * Stores and reads one boolean, "isFirst", in its own private preferences file. SplashActivity
 * sets it true once the privacy policy is accepted and reads it to decide whether to show the
 * dialog.
 */
package com.ralrotro.qrcode.utils;

import android.content.Context;

public class FirstLaunchPrefs {
    private static final String FILE_NAME = "idoQRcode_first";

    public FirstLaunchPrefs() {
    }

    public static void setFirstLaunch(Context context, boolean isFirstLaunch) {
        SharedPreferencesCompat.applyOrCommit(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean("isFirst", isFirstLaunch));
    }

    public static boolean isFirstLaunch(Context context) {
        // Returns false until a value has been stored.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean("isFirst", false);
    }
}
