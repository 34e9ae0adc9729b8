/*
 * Loads a full-screen video ad with TT_FullVideo for a position id the caller supplies, and
 * reports show, click, skip and load-failure events to UMPostUtils. Each event name is chosen from
 * the page string. Only "MainActivity", "TimeActivity" and "CountDownActivity" map to events, and
 * close and completion are ignored. Every call replaces the loader kept in the shared field.
 */
package com.ralrotro.qrcode.utils

import android.app.Activity
import android.util.Log

import api.ttfullvideo.FullVideo_API_TT

import com.zenvivel.toutiaolibrary.TT_FullVideo
import com.zenvivel.umlibrary.UMPostUtils

/**
 * 插屏
 */
object InteractionADUtils {
    /**
     * This field is shared across all pages, so showing an ad on one page drops the reference to
     * the loader created for another.
     */
    private var tt: TT_FullVideo? = null;

    /**
     * 加载并展示插屏广告，按页面上报事件
     */
    fun showHalfInteraction(cxt: Activity, page: String, posid: String) {
        tt = TT_FullVideo();
        tt?.LoadTTFullVideo(cxt, "YOUR_TT_APP_ID", posid, 1, false, 1, object : FullVideo_API_TT.TTFullVideoListener {
            override fun onObShow() {
                // Page matching is exact and case-sensitive, so "mainactivity" or any unlisted
                // name falls through every branch and sends no event.
                when (page) {
                    "MainActivity" -> UMPostUtils.onEvent(cxt, "main_chaping_show");
                    "TimeActivity" -> UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_show");
                    "CountDownActivity" -> UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_show");
                }
            }

            override fun onObVideoBarClick() {
                when (page) {
                    "MainActivity" -> UMPostUtils.onEvent(cxt, "main_chaping_click");
                    "TimeActivity" -> UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_click");
                    "CountDownActivity" -> UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_click");
                }
            }

            override fun onVideoComplete() {
            }

            override fun onSkippedVideo() {
                when (page) {
                    "MainActivity" -> UMPostUtils.onEvent(cxt, "main_chaping_skip");
                    "TimeActivity" -> UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_skip");
                    "CountDownActivity" -> UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_skip");
                }
            }

            override fun onObClose() {
            }

            override fun onError(code: Int, message: String) {
                when (page) {
                    "MainActivity" -> UMPostUtils.onEvent(cxt, "main_chaping_pullfailed");
                    "TimeActivity" -> UMPostUtils.onEvent(cxt, "timer_halfscreen_chaping_pullfailed");
                    "CountDownActivity" -> UMPostUtils.onEvent(cxt, "countdown_halfscreen_chaping_pullfailed");
                }

                // The log line runs whatever the page, so failures from unlisted pages still leave
                // a trace here.
                Log.e("FullVideoError", message + "--" + code.toString());
            }

        });
    }
}
