/*
 * onCreate builds the AndroidWebView, appends uAgent to its user agent, adds it to fill the
 * ViewGroup that onWebViewAttach returns, and loads onWebViewLoadFirstUrl. A WebViewClient turns
 * the platform's page events into one onPageFinish call per load, and a WebChromeClient forwards
 * load progress. The flag mLoadFailed stops a main-frame error from being followed by a success
 * report for the same load.
 */
package com.pi.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pi.util.BaseActivity;

/**
 * A screen holding the game's AndroidWebView: the subclass names where the view goes and the first
 * URL, and hears of load progress and of the page's end or load error.
 */
public abstract class WebViewActivity extends BaseActivity {
    /**
     * Appended to the WebView's user agent.
     */
    protected String uAgent = "";
    protected AndroidWebView mWebView;
    /**
     * Set by a main-frame error, cleared at each page start and read in onPageFinished.
     */
    private boolean mLoadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new AndroidWebView(this);
        WebSettings settings = mWebView.getSettings();
        // uAgent is read once here, after super.onCreate, so a subclass must set it in a field
        // initializer or before it calls super.onCreate.
        settings.setUserAgentString(settings.getUserAgentString() + uAgent);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors of subresources such as images are ignored; only a failure of the main
                // document counts as a failed load.
                if (request.isForMainFrame()) {
                    mLoadFailed = true;
                    onPageFinish(false, String.valueOf(error.getDescription()));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips the success report when this load has already reported an error, so the
                // subclass hears false alone rather than false and then true.
                if (!mLoadFailed) {
                    onPageFinish(true, null);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewActivity.this.onProgressChanged(newProgress);
            }
        });
        // Called once per onCreate; the view fills the container in both width and height.
        onWebViewAttach().addView(mWebView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadUrl();
    }

    protected void loadUrl() {
        mWebView.loadUrl(onWebViewLoadFirstUrl());
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity's own teardown; mWebView must not be used after
        // this.
        mWebView.destroy();
        super.onDestroy();
    }

    protected abstract ViewGroup onWebViewAttach();

    protected abstract String onWebViewLoadFirstUrl();

    /**
     * Progress of an X5 kernel download; this build has no X5 kernel, so it is never called.
     */
    protected void onWebViewDownloadX5(int progress) {
    }

    protected void onProgressChanged(int progress) {
    }

    protected void onPageFinish(boolean success, String description) {
    }
}
