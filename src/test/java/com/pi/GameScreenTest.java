/*
 * Drives the app's screens from the splash through the game WebView and checks what each screen
 * hands to the next. The splash tests close the ad, wait until the splash is finishing, then build
 * the next activity from the intent it started. The game tests build BaseGameActivity straight
 * from an intent carrying GAME_URL and call its WebViewClient by hand. The bridge test finds the
 * JSBridge object the activity registered, calls postMessage from a background thread through
 * pageCall, and reads the answer from the last script the WebView evaluated. The native-path test
 * changes one run-config value and puts it back in finally, so later tests see the default again.
 */
package com.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.pi.api.base.App;
import com.pi.game.BaseGameActivity;
import com.pi.plugin_qianyou.QianyouActivity;
import com.pi.util.AppUtil;
import com.pi.util.FileIOUtils;
import com.pi.util.PathUtils;
import com.pi.webview.R;
import com.pi.webview_app.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Issue 8: splash, engine stand-in, game screen (WebView), the WebView side of the JS bridge and
 * the native path's AppActivity.
 */
public class GameScreenTest extends AppTestBase {

    /**
     * buildGame passes this as loadUrl. The retry check compares the WebView's last loaded URL
     * against it, and request() reports it as the failing request's URL.
     */
    private static final String GAME_URL = "file:///t1/data/index.html";

    @Test
    public void splashShowsAdThenRunsEngineThatOpensGameScreenOnWrittenPage() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // closeAd returns a label for the ad it closed, so the test also checks which ad showed
        // first.
        assertEquals("splash ad", closeAd(splash));
        // The splash's started intent is read only after it is finishing, because the game screen
        // is opened as the splash ends.
        idleUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BaseGameActivity.class.getName(), next.getComponent().getClassName());
        File page = new File(PathUtils.getExternalAppDataPath(), "data/index.html");
        assertEquals("file://" + page.getPath(), next.getStringExtra("loadUrl"));
        assertEquals(" PI_ANDROID PI_WEBVIEW PI_APPCENTER ", next.getStringExtra("webViewAgent"));
        String html = FileIOUtils.readFile2String(page);
        assertNotNull(html);
        // the run cfg the engine got, handed back by its readAssetsCfg
        assertTrue(html, html.contains("window.__assetsCfg = {"));
        assertTrue(html, html.contains("\"first_app\":\"game\""));
        // each cfg the script assigns is a JS value, also the data cfg a first start lacks
        assertFalse(html, html.contains("=;"));

        // Building the game screen from the exact intent the splash started proves that its extras
        // alone are enough to open the page.
        BaseGameActivity game = Robolectric.buildActivity(BaseGameActivity.class, next).setup().get();
        WebView webView = webView(game);
        assertEquals(next.getStringExtra("loadUrl"), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" PI_APPCENTER "));
        // The WebView container stays invisible until a page-load report. reportPageLoaded then
        // makes it visible and hides the progress bar.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.fl_web_view).getVisibility());
        reportPageLoaded(webView, GAME_URL);
        assertEquals(View.VISIBLE, game.findViewById(R.id.fl_web_view).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.pb_progress).getVisibility());
    }

    @Test
    public void gameScreenLoadErrorOffersRetryAndBackAsksBeforeExit() {
        BaseGameActivity game = buildGame();
        WebView webView = webView(game);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View flWebView = game.findViewById(R.id.fl_web_view);

        // The load is started first, as a real WebView would do, so the errors that follow belong
        // to a running page load.
        client.onPageStarted(webView, GAME_URL, null);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Only a main-frame error counts as the page failing. A sub-frame error leaves the latest
        // dialog unchanged.
        client.onReceivedError(webView, request(false), error("sub frame failed"));
        assertSame("a sub-frame error shows no dialog", before, ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(webView, request(true), error("net::ERR_FAILED"));
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, tips);
        assertTrue(tips.isShowing());
        assertEquals("Tips", shadowOf(tips).getTitle().toString());
        // The Tips message ends with the error's description, so the error text reaches the user.
        assertTrue(shadowOf(tips).getMessage().toString().endsWith("net::ERR_FAILED"));
        // the failed page's end does not show the WebView
        client.onPageFinished(webView, GAME_URL);
        assertEquals(View.INVISIBLE, flWebView.getVisibility());

        // Loading about:blank first makes the last loaded URL differ from GAME_URL. The later
        // equality then proves that the retry button reloaded the game URL, and not that the first
        // load is still recorded.
        webView.loadUrl("about:blank");
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click queued before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GAME_URL, shadowOf(webView).getLastLoadedUrl());
        // A retry shows the progress bar again until the next page-load report.
        assertEquals(View.VISIBLE, game.findViewById(R.id.pb_progress).getVisibility());
        reportPageLoaded(webView, GAME_URL);
        assertEquals(View.VISIBLE, flWebView.getVisibility());

        // The first back press opens the Exit dialog. The second press, made while that dialog
        // shows, must not create another one.
        game.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(tips, exit);
        assertTrue(exit.isShowing());
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        game.onBackPressed();
        assertSame("one exit dialog at a time", exit, ShadowAlertDialog.getLatestAlertDialog());
        // Cancel closes the dialog and keeps the activity running. The next back press then builds
        // a fresh dialog.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertNotSame("after cancel, back asks again", exit, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherKey720517TakesNativePathWithQianyouActivityPopup() {
        // With this value the splash opens QianyouActivity instead of the game screen. The finally
        // block restores "730504", the value AppApiTest expects from getRunconfigValue.
        AppUtil.setConfigByRunConfigTxt("key720517", "0");
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            closeAd(splash);
            // Waits for both finishing and a started intent. peekNextStartedActivity does not
            // consume the intent, so the next line still receives it.
            idleUntil(() -> splash.isFinishing() && shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(QianyouActivity.class.getName(), next.getComponent().getClassName());
            // A second read returning null shows that the splash started exactly one activity.
            assertNull("no game screen on the native path", shadowOf(splash).getNextStartedActivity());

            QianyouActivity nativeActivity =
                    Robolectric.buildActivity(QianyouActivity.class, next).setup().get();
            // Idling runs the work the native activity queued on start, so its popup exists before
            // the latest popup is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertNotNull(popup);
            assertTrue(popup.isShowing());
            assertTrue(popup.getContentView() instanceof ImageView);
            // The popup spans the full width and its content is a single ImageView.
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());

            // App is given a lambda that hands out the native activity. hideFullScreenPopupWindow
            // must then close that same popup.
            new App(() -> nativeActivity).hideFullScreenPopupWindow();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(popup.isShowing());
        } finally {
            AppUtil.setConfigByRunConfigTxt("key720517", "730504");
        }
    }

    @Test
    public void bridgeCallsThroughWebViewInterfaceAnswerByScript() throws Exception {
        WebView webView = webView(buildGame());
        ShadowWebView shadow = shadowOf(webView);
        // The bridge is looked up under the name the page script uses.
        Object jsBridge = shadow.getJavascriptInterface("JSBridge");
        assertNotNull(jsBridge);
        Method postMessage = jsBridge.getClass().getMethod("postMessage",
                String.class, String.class, int.class, int.class, String.class);
        // Without @JavascriptInterface, a WebView would not expose postMessage to the page.
        // setAccessible covers a bridge class that is not public.
        assertNotNull(postMessage.getAnnotation(android.webkit.JavascriptInterface.class));
        postMessage.setAccessible(true);

        // init answers JSBridgeCallback(callBackId, code, "[objId]"). For the answer
        // JSBridgeCallback(1,0,"[5]"), the regex drops everything up to 1,0,"[ along with
        // everything after the digits, which leaves id 5.
        String init = pageCall(shadow, jsBridge, postMessage, "init", 0, 1);
        assertTrue(init, init.matches("JSBridgeCallback\\(1,0,\"\\[\\d+]\"\\)"));
        int id = Integer.parseInt(init.replaceAll("\\D*1,0,\"\\[(\\d+)].*", "$1"));

        // The JSON array travels inside a quoted string, so its inner quotes arrive escaped, as in
        // "[\"pkg\"]".
        assertEquals("JSBridgeCallback(2,0,\"[\\\"" + RuntimeEnvironment.getApplication().getPackageName()
                        + "\\\"]\")",
                pageCall(shadow, jsBridge, postMessage, "getPackageName", id, 2));
        // An unknown method answers JSBridgeThrow with the callback id, the class and the method,
        // followed by a message that also names the method.
        String thrown = pageCall(shadow, jsBridge, postMessage, "noSuchMethod", id, 3);
        assertTrue(thrown, thrown.startsWith("JSBridgeThrow(3,\"App\",\"noSuchMethod\",\""));
        assertTrue(thrown, thrown.contains("noSuchMethod"));
    }

    /**
     * Calls postMessage as the page does, from a thread other than the UI thread, and answers the
     * script evaluated on the UI thread.
     */
    private static String pageCall(ShadowWebView shadow, Object jsBridge, Method postMessage,
                                   String method, int objId, int callBackId) throws Exception {
        // The previous script is remembered so that a new answer can be told apart from an old
        // one.
        String before = shadow.getLastEvaluatedJavascript();
        // A lambda cannot assign a local variable, so the one-slot array carries any exception out
        // of the page thread.
        Throwable[] failed = new Throwable[1];
        Thread page = new Thread(() -> {
            try {
                postMessage.invoke(jsBridge, "App", method, objId, callBackId, "[]");
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        page.start();
        // After join, postMessage has returned. Its script must not have been evaluated yet,
        // because evaluation waits for the UI thread, which runs only when the test idles it.
        page.join();
        assertNull(failed[0]);
        assertEquals("the script waits for the UI thread", before, shadow.getLastEvaluatedJavascript());
        // Idles until a script differs from the one remembered, which is the answer to this call.
        idleUntil(() -> shadow.getLastEvaluatedJavascript() != null
                && !shadow.getLastEvaluatedJavascript().equals(before));
        return shadow.getLastEvaluatedJavascript();
    }

    private static BaseGameActivity buildGame() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseGameActivity.class)
                .putExtra("loadUrl", GAME_URL);
        return Robolectric.buildActivity(BaseGameActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity game) {
        // The game's WebView is the first child of the fl_web_view container.
        return (WebView) ((ViewGroup) game.findViewById(R.id.fl_web_view)).getChildAt(0);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A minimal request whose only varying part is isForMainFrame, which decides whether the
        // client treats the error as the page's own failure.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(GAME_URL);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    private static WebResourceError error(String description) {
        // The error code is always ERROR_UNKNOWN. Only the description matters, because the Tips
        // message ends with it.
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_UNKNOWN;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
