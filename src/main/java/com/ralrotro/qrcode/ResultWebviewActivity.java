/*
 * Builds its WebView in code with JavaScript on, and takes the address from the intent extra named
 * by Constants.RESULT_URL.
 */
package com.ralrotro.qrcode;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page whose address ResultActivity passes in the "scanResult" extra.
 */
public class ResultWebviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links on the page open here rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(Constants.RESULT_URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen at once rather than stepping back through the page
        // history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
