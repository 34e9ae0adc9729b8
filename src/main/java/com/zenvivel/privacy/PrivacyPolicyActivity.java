/*
 * Creates a WebView in code as the screen's only view, titles the screen from policy_title and
 * loads the page bundled with the app.
 */
package com.zenvivel.privacy;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivel.procommon.R;

/** Shows the page the app ships in assets/privacy_policy.html. */
public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.policy_title);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
