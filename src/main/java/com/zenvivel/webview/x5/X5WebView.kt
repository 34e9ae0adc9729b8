/*
 * MyWebViewClient forwards onPageFinished to an optional WebViewCallBack. It only takes effect
 * once a caller installs it with setWebViewClient, because the constructor does not.
 */
package com.zenvivel.webview.x5

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/** The app's web view on the X5 API, with JavaScript on so pages can call the interfaces added to it. */
class X5WebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    init {
        // Set in init, so it applies to every instance whichever constructor overload is used.
        settings.setJavaScriptEnabled(true)
    }

    interface WebViewCallBack {
        fun onPageFinished()
    }

    class MyWebViewClient(private val callback: WebViewCallBack?) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Runs after the base handling; a null callback is simply skipped.
            callback?.onPageFinished()
        }
    }
}
