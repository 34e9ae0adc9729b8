/*
 * Loads a full-screen video ad with TT_FullVideo for the given activity and reports its show,
 * click, skip and load-failure events to UMPostUtils under fixed "halfscreen_chaping" names. Each
 * call builds a fresh loader.
 */
package com.ralrotro.qrcode.ad

import android.app.Activity
import android.util.Log

import api.ttfullvideo.FullVideo_API_TT

import com.zenvivel.toutiaolibrary.TT_FullVideo
import com.zenvivel.umlibrary.UMPostUtils

object ScreenADUtils {
    /**
     * Only the most recent loader is held, and the next call drops it.
     */
    private var tt: TT_FullVideo? = null;
    private var posid = "YOUR_TT_POS_ID";


    fun showHalfInteraction(cxt: Activity) {
        tt = TT_FullVideo();
        tt?.LoadTTFullVideo(cxt, "YOUR_TT_APP_ID", posid, 1, false, 2, object : FullVideo_API_TT.TTFullVideoListener {
            override fun onObClose() {
            }

            override fun onObShow() {
                UMPostUtils.onEvent(cxt, "halfscreen_chaping_show");
            }

            override fun onObVideoBarClick() {
                UMPostUtils.onEvent(cxt, "halfscreen_chaping_click");
            }

            override fun onVideoComplete() {
            }

            override fun onSkippedVideo() {
                UMPostUtils.onEvent(cxt, "halfscreen_chaping_skip");
            }

            // Errors are both reported and logged, so message "timeout" with code 3 logs
            // "timeout--3".
            override fun onError(code: Int, message: String) {
                UMPostUtils.onEvent(cxt, "halfscreen_chaping_pullfailed");
                Log.e("HalfVideoError", message + "--" + code.toString());
            }

        });
    }
}
