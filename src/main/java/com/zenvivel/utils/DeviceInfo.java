/*
 * Device facts: the channel, delegated to AppInfo, and the secure Android id.
 */
package com.zenvivel.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

    public static String getChannel(Context context) {
        return AppInfo.getUmengChannel(context);
    }

    /** The device's Android id. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns "" rather than null when the setting is missing, so callers always get a string.
        return id == null ? "" : id;
    }
}
