/*
 * Starts ResultWebviewActivity by class name, passing the address in the scanResult extra.
 */
package api.webview;

import android.content.Context;
import android.content.Intent;

/** Opens a page in the app's web screen. */
public class API_WebView {
    private static final API_WebView INSTANCE = new API_WebView();

    public static API_WebView getInstance() {
        return INSTANCE;
    }

    public void startWebViewActivity(Context context, String url) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.ralrotro.qrcode.ResultWebviewActivity");
        intent.putExtra("scanResult", url);
        // Needed when context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
