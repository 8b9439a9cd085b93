/*
 * Shows a single URL from the launching intent in a plain web view with JavaScript enabled, plus a
 * back button that finishes the screen. When the intent carries a tag, the screen is entered in
 * BaseGameActivity's registry so finishActivityByTag can close it.
 */
package com.pi.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pi.webview.R;

import java.lang.ref.SoftReference;

public class OpenWebActivity extends Activity {
    public static final String EXTRA_LOAD_URL = "loadUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.open_webview_layout);
        Intent intent = getIntent();
        String loadUrl = intent.getStringExtra(EXTRA_LOAD_URL);
        // App.closeWebView finishes this screen by the tag App.openWebView answered
        String tag = intent.getStringExtra(BaseGameActivity.EXTRA_ACTIVITY_TAG);
        // Only a null tag is skipped. An empty string is still registered as a key.
        if (tag != null) {
            BaseGameActivity.mActivityMap.put(tag, new SoftReference<Activity>(this));
        }
        WebView openWeb = findViewById(R.id.openWeb);
        openWeb.loadUrl(loadUrl);
        WebSettings settings = openWeb.getSettings();
        //支持javascript
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this web view.
        openWeb.setWebViewClient(new WebViewClient());
        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
