// Stand-in for the analytics SDK (not to be had here): each call is written to logcat under the
// tag "UmengStub", so a run can read which events the app reported.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    public static final String TAG = "UmengStub";

    public enum PageMode { AUTO, MANUAL, LEGACY_AUTO, LEGACY_MANUAL }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i(TAG, "pageMode " + mode);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String page) {
        Log.i(TAG, "pageStart " + page);
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, "pageEnd " + page);
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "event " + event);
    }

    public static void onEvent(Context context, String event, Map<String, String> map) {
        Log.i(TAG, "event " + event + " " + map);
    }

    public static void onKillProcess(Context context) {
        Log.i(TAG, "killProcess");
    }

    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig");
    }
}
