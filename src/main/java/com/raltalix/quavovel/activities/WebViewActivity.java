/*
 * Shows the page named by the "PAGE_URI" extra in a WebView with JavaScript and the app cache
 * enabled. Settings are applied in onCreate and the page is loaded in onStart, so it is loaded
 * again each time the activity becomes visible. The back button appears only when the
 * "SHOW_BACK_BUTTON" extra is true.
 */
package com.raltalix.quavovel.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.raltalix.quavovel.R;

public class WebViewActivity extends DeaActivity {

    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        _webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = _webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(this.getBaseContext().getCacheDir().getPath());
        webSettings.setDisplayZoomControls(false);
        // Uses cached resources even when they have expired and goes to the network only for
        // content that is not in the cache.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    @Override
    protected void onStart() {
        super.onStart();

        String pageUri = getIntent().getStringExtra("PAGE_URI");

        _webView.loadUrl(pageUri);
    }

    @Override
    protected boolean showBackButton(){
        return getIntent().getBooleanExtra("SHOW_BACK_BUTTON", false);
    }
}
