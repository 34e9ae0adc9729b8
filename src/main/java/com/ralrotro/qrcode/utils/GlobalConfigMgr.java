/*
 * Stores two first-run flags in the private "idoQRcode_first" preferences file and writes them
 * through SharedPreferencesCompat.applyOrCommit. isFirst reads false and isFirstRequest reads true
 * until a value has been saved.
 */
package com.ralrotro.qrcode.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalConfigMgr {

    private static final String PREFS_FILE = "idoQRcode_first";

    public static void setFirst(Context context, boolean isFirst) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferencesCompat.applyOrCommit(settings.edit().putBoolean("isFirst", isFirst));

    }

    /**
     * 判断是不是首次
     */
    public static boolean isFirst(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // With nothing stored this returns false, so the flag turns true only after
        // setFirst(context, true) has run.
        return settings.getBoolean("isFirst", false);
    }

    public static void setFirstRequest(Context context, boolean isFirstRequest) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferencesCompat.applyOrCommit(settings.edit().putBoolean("isFirstRequest", isFirstRequest));

    }

    /**
     * 判断是不是首次请求
     */
    public static boolean isFirstRequest(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to true, the opposite of isFirst, so a fresh install counts as a first request
        // until setFirstRequest stores false.
        return settings.getBoolean("isFirstRequest", true);
    }
}
