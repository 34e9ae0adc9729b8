// Stand-in for the hot-splash ad module (a splash ad on return from the background), which can't
// be had here: init records its arguments in logcat (tag "AdSdkStub") and shows nothing.
package com.vallelia.switchmodel

import android.content.Context
import android.util.Log

class SMHolder private constructor() {
    val hotSplash = HotSplash()

    class HotSplash {
        fun init(context: Context, packageName: String, versionCode: String, versionName: String, adType: String) {
            Log.i("AdSdkStub", "HotSplash init $packageName $versionCode $versionName $adType")
        }
    }

    companion object {
        private val holder = SMHolder()
        fun getInstance(): SMHolder = holder
    }
}
