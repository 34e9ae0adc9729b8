/*
 * Builds a WebView in code as the screen's only view, titles the screen from action_feedback and
 * loads an address held in resources.
 */
package com.zenvivel.privacy;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivel.procommon.R;

/** The feedback page (address in the feedback_url string) in a WebView. */
public class WebFeedBackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_feedback);
        // Default WebView settings apply, so JavaScript stays off for the loaded page.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.feedback_url));
    }
}
