// Stand-in for the Tencent X5 browser core's WebViewClient (the X5 SDK is not served here):
// the page callbacks that com.tencent.smtt.sdk.WebView hands on from android.webkit.
package com.tencent.smtt.sdk;

public class WebViewClient {
    public void onPageFinished(WebView view, String url) {
    }
}
