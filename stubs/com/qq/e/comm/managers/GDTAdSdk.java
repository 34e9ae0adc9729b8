// Stand-in for the GDT (Tencent) ad SDK's setup, which can't be had here: it records the app id
// in logcat (tag "AdSdkStub") and does nothing else.
package com.qq.e.comm.managers;

import android.content.Context;
import android.util.Log;

public class GDTAdSdk {
    public static void init(Context context, String appId) {
        Log.i("AdSdkStub", "GDT init " + appId);
    }
}
