/*
 * Starts the analytics reporter, both ad SDKs and the hot-splash switch model in one call.
 * SplashActivity calls it only from the privacy dialog's agree callback, so none of them start
 * before consent.
 */
package com.ralrotro.qrcode.utils;

import android.content.Context;

import com.zenvivel.toutiaolibrary.TTManagerHolder;
import com.zenvivel.umlibrary.EventReporter;
import com.zenvivel.utils.AppInfo;
import com.vallelia.switchmodel.SMHolder;
import com.qq.e.comm.managers.GDTAdSdk;

public class SdkInitializer {

    public static void init(Context context) {
        EventReporter.INSTANCE.initialize(context);
        EventReporter.INSTANCE.setLogEnabled(false);
        GDTAdSdk.init(context, "YOUR_GDT_APP_ID");//优量汇sdk初始化
        TTManagerHolder.doInit(context, "YOUR_TT_APP_ID", false);//穿山甲sdk初始化

        // The version code and name are turned into strings by concatenating them with an empty
        // string, then passed along with the package name and the "HOT_AD" tag.
        SMHolder.Companion.getInstance().getHotSplash().init(context, context.getPackageName(), ""+ AppInfo.getVersionCode(context), ""+AppInfo.getVersionName(context), "HOT_AD");
    }
}
