// Stand-in for the analytics SDK's settings (not to be had here): logs the call.
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
    public static void enableEncrypt(boolean enable) {
        Log.i(MobclickAgent.TAG, "enableEncrypt " + enable);
    }
}
