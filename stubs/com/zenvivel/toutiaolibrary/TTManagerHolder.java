// Stand-in for the Toutiao (Pangle) ad SDK's setup, which can't be had here: it records the app id
// in logcat (tag "AdSdkStub") and does nothing else.
package com.zenvivel.toutiaolibrary;

import android.content.Context;
import android.util.Log;

public class TTManagerHolder {
    public static void doInit(Context context, String appId, boolean debug) {
        Log.i("AdSdkStub", "TT init " + appId);
    }
}
