// Stand-in for the Tencent X5 browser core's WebChromeClient (the X5 SDK is not served here):
// setting one gives the android.webkit view a plain android.webkit.WebChromeClient.
package com.tencent.smtt.sdk;

public class WebChromeClient {
}
