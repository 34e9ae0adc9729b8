// Stand-in for the analytics SDK's set-up calls (not to be had here): each call is logged; there
// is no device id to read, so the OAID listener gets null.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.listener.OnGetOaidListener;

public class UMConfigure {
    public static void init(Context context, int deviceType, String pushSecret) {
        Log.i(MobclickAgent.TAG, "init " + deviceType);
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        Log.i(MobclickAgent.TAG, "policyGrant " + granted);
    }

    public static void setProcessEvent(boolean enable) {
        Log.i(MobclickAgent.TAG, "processEvent " + enable);
    }

    public static void setLogEnabled(boolean enable) {
        Log.i(MobclickAgent.TAG, "logEnabled " + enable);
    }

    public static void getOaid(Context context, OnGetOaidListener listener) {
        listener.onGetOaid(null);
    }
}
