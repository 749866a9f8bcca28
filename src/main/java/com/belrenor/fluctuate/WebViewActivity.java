/*
 * Full-screen WebView for a single page, with the URL and the title taken from intent extras the
 * caller sets.
 */
package com.belrenor.fluctuate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the page at EXTRA_URL, titled with EXTRA_HOST. */
public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_HOST = "host";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links followed inside the page load in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setTitle(getIntent().getStringExtra(EXTRA_HOST));
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
