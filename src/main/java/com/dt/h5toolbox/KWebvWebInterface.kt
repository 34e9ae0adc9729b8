/*
 * Holds one shared X5WebView and pushes download events into its page by loading javascript: URLs
 * that call sendStartMessage, sendFinishMessage and setDownloadProgress. Every call is skipped
 * when no view is set or the package name is empty. destroyWebView clears the reference, so later
 * events are dropped until a new view is assigned.
 */
package com.dt.h5toolbox

import android.text.TextUtils
import com.zenvivel.webview.x5.X5WebView

object KWebvWebInterface {
    var mWebView: X5WebView? = null

    fun destroyWebView() {
        if (mWebView != null) {
            mWebView!!.destroy()
            mWebView = null
        }
    }

    fun webInterfaceDownloadStart(packageName: String) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            mWebView!!.loadUrl("javascript:sendStartMessage('$packageName')")
        }
    }

    fun webInterfaceDownloadSuccess(packageName: String) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            mWebView!!.loadUrl("javascript:sendFinishMessage('$packageName')")
        }
    }

    fun webInterfaceDownloading(packageName: String, progress: Int, id: Int, type: Int) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            mWebView!!.loadUrl("javascript:setDownloadProgress(" + progress + "," + id + ",'"+type+"')")
        }
    }

    /**
     * The string overload quotes id as well as type, so the page receives id as a string, while
     * the Int overload passes id as a bare number.
     */
    fun webInterfaceDownloading(packageName: String, progress: Int, id: String, type: String) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            mWebView!!.loadUrl("javascript:setDownloadProgress(" + progress + ",'" + id + "','"+type+"')")
        }
    }
}
