/*
 * Runs one manual session end to end and prints what happens. A log server starts before the test
 * from URLs in run_config.json and stops after it. The single test fakes the device facts, walks
 * from the splash to the game screen, then feeds each calls-file line to JSBridge.postMessage.
 * After every call it gives other threads time, idles the looper, closes any ad that appeared, and
 * prints the bridge answers logged since the previous call. printAnswers keeps a running count so
 * that each answer prints exactly once.
 */
package com.pi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pi.game.BaseGameActivity;
import com.pi.stub.LogServer;
import com.pi.webview_app.activity.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

/**
 * Starts the app as Android would, in Robolectric, then plays the page's script: each line of the
 * calls file (-Dcalls, default examples/calls.txt) is one JSBridge.postMessage call, in which
 * {page_dir} stands for the folder of the loaded page. The host plays the device's part that
 * Robolectric lacks (DNS resolver, external storage root, network link properties, ANDROID_ID,
 * page load report), and the user's: it closes each ad that shows. Not part of the test run; it
 * asserts nothing.
 */
@Config(shadows = HostDnsResolver.class)
public class StartApp extends AppTestBase {
    private static LogServer sLogServer;

    @BeforeClass
    public static void startLogService() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        JSONObject runConfig = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/run_config.json"))));
        sLogServer = LogServer.start(runConfig.getString("key4104"), runConfig.getString("ad_order_url"),
                runConfig.getString("ad_post_url"));
    }

    @AfterClass
    public static void stopLogService() {
        sLogServer.stop();
    }

    @Test
    public void start() throws Exception {
        // Each run gets a fresh 16-hex-digit ANDROID_ID. %016x zero-pads small values and prints a
        // negative long as its two's-complement bits.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, String.format("%016x", new SecureRandom().nextLong()));
        linkActiveNetwork();
        resetFileProvider();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen: " + splash.getLocalClassName());
        System.out.println("closed: " + closeAd(splash));
        idleUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        BaseGameActivity game = Robolectric.buildActivity(BaseGameActivity.class, next).setup().get();
        System.out.println("screen: " + game.getLocalClassName());
        WebView webView = (WebView) ((ViewGroup) game.findViewById(com.pi.webview.R.id.fl_web_view)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        reportPageLoaded(webView, url);
        String pageDir = new File(Uri.parse(url).getPath()).getParent();

        Object js = shadowOf(webView).getJavascriptInterface("JSBridge");
        Method postMessage = js.getClass().getMethod("postMessage", String.class, String.class, int.class, int.class, String.class);
        postMessage.setAccessible(true);
        int printed = 0;
        // The -Dcalls property overrides the calls file. Blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Each line is a JSON array of class, method, objId, callBackId and params. Index 4 is
            // read with getString, so the params must appear in the line as a JSON string.
            JSONArray call = new JSONArray(line.replace("{page_dir}", pageDir));
            System.out.println("call:   " + line);
            // The call runs on the test thread, and the looper is idled only afterwards.
            postMessage.invoke(js, call.getString(0), call.getString(1), call.getInt(2), call.getInt(3), call.getString(4));
            // The pause lets work running on other threads progress before the looper is idled and
            // the answers are read.
            Thread.sleep(200);
            idleUntil(() -> true);
            // An ad the call opened is closed as the user would, so that the next call does not
            // meet it.
            if (adCloseButton(game) != null) {
                System.out.println("closed: " + closeAd(game));
            }
            printed = printAnswers(printed);
        }
        // Gives work still running on other threads time to finish before stopLogService stops the
        // server.
        Thread.sleep(500);
    }

    /**
     * Prints the answers that the WebView evaluated since the first one not printed yet.
     */
    private static int printAnswers(int from) {
        // seen counts every answer line in the log, printed or not, and only lines at index from
        // or later are printed. With 3 answers printed and 5 logged, the loop prints the 4th and
        // 5th and returns 5.
        int seen = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PiApp")) {
            if (item.msg.startsWith("JSBridge answer: ") && seen++ >= from) {
                System.out.println("answer: " + item.msg.substring("JSBridge answer: ".length()));
            }
        }
        return seen;
    }
}
