/*
 * Builds a WebView with JavaScript, DOM storage and file access turned on, and exposes one object
 * to the page under the name JSBridge. Its postMessage forwards each page call to a JSBridge built
 * on this view. That JSBridge answers through callJS and throwJS, which turn each result into a
 * script call. The script is then evaluated on the activity's UI thread, because
 * @JavascriptInterface methods run on a WebView background thread and evaluateJavascript must be
 * called on the UI thread.
 */
package com.pi.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pi.jsvm.IJsVm;
import com.pi.jsvm.JSBridge;
import com.pi.util.LogUtils;

/**
 * The game's WebView and the JS side of the bridge. The page calls
 * {@code JSBridge.postMessage(className, method, objId, callBackId, paramsJson)}; answers go back
 * as {@code JSBridgeCallback(callBackId, code, "json")} and errors as
 * {@code JSBridgeThrow(callBackId, "className", "method", "msg")}.
 */
public class AndroidWebView extends WebView implements IJsVm {
    private final Activity mActivity;
    private final JSBridge mBridge;

    @SuppressLint("SetJavaScriptEnabled")
    public AndroidWebView(Activity activity) {
        super(activity);
        mActivity = activity;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Assigned before addJavascriptInterface, so the anonymous object's postMessage never
        // reads a null mBridge.
        mBridge = new JSBridge(this);
        // Only methods marked @JavascriptInterface can be called from the page; "JSBridge" is the
        // name of the global object that the page sees.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String className, String method, int objId, int callBackId, String paramsJson) {
                mBridge.postMessage(className, method, objId, callBackId, paramsJson);
            }
        }, "JSBridge");
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The json comes escaped for a double-quoted JS string.
     */
    @Override
    public void callJS(int callBackId, int code, String json) {
        // For id 7, code 0 and {} the script is JSBridgeCallback(7,0,"{}").
        evaluate("JSBridgeCallback(" + callBackId + "," + code + ",\"" + json + "\")");
    }

    @Override
    public void throwJS(int callBackId, String className, String method, String msg) {
        // Each text is escaped first, so a message holding a quote or a newline still forms one
        // valid JS string literal.
        evaluate("JSBridgeThrow(" + callBackId + ",\"" + escape(className) + "\",\"" + escape(method)
                + "\",\"" + escape(msg) + "\")");
    }

    private void evaluate(final String script) {
        LogUtils.d("JSBridge answer:", script);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private static String escape(String text) {
        // A null becomes the text null. Backslashes are doubled before quotes and newlines are
        // escaped; otherwise the backslashes those steps add would be doubled as well.
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
