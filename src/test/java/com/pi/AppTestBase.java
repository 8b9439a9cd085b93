/*
 * The base for the Robolectric tests: each test class runs under RobolectricTestRunner with the
 * application from the manifest, and every test first clears the default uncaught-exception
 * handler. idleUntil drives the shadow main looper until a condition holds. Other helpers search
 * view trees for an ad's Close button and adjust the FileProvider and network state that
 * Robolectric leaves unlike a device. loopbackServer creates HTTP servers, and Page plays the
 * page's side of JSBridge, recording each answer as a string.
 */
package com.pi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pi.jsvm.IJsVm;
import com.pi.jsvm.JSBridge;
import com.pi.util.PathUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The app as Robolectric starts it from the manifest; helpers to run the main looper and to play
 * the game page's part on the JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void keepOffExit() {
        // The app's crash handler ends the process: an exception on a background thread must not.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Runs the main looper until the condition holds, for background threads that post to it.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        // A fixed ten-second limit. The condition is checked before each idle, so one that already
        // holds returns after a single final idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // idle runs only the work that is due on the main looper now; the 5 ms sleep gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted together with the change that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first view under root, root included, that passes the test, or null.
     */
    protected static View findView(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        // Depth first, with children in index order; a view that is not a ViewGroup ends the loop
        // at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findView(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The Close button of the ad stand-in's ad on the activity, or null while none shows.
     */
    protected static View adCloseButton(Activity activity) {
        // contentEquals compares the button's CharSequence text directly, and a button with null
        // text never matches.
        return findView(activity.getWindow().getDecorView(),
                v -> v instanceof Button && "Close".contentEquals(((Button) v).getText()));
    }

    /**
     * Waits for the ad stand-in's ad on the activity, presses its Close button and answers the
     * ad's word.
     */
    protected static String closeAd(Activity activity) {
        idleUntil(() -> adCloseButton(activity) != null);
        View close = adCloseButton(activity);
        // Expects the Close button's parent to hold a TextView with the word at index 0; any other
        // layout throws ClassCastException here.
        String word = ((TextView) ((ViewGroup) close.getParent()).getChildAt(0)).getText().toString();
        close.performClick();
        // Runs the work the click posted, such as removing the ad, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return word;
    }

    /**
     * Lets FileProvider serve this test's external folders: Robolectric keeps them apart from
     * external storage, and the provider caches the roots of an earlier test.
     */
    protected static void resetFileProvider() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageDirectory(new File(PathUtils.getExternalAppDataPath()).toPath());
        // sCache maps provider authorities to their path roots; clearing it makes the next lookup
        // read the roots again for this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Gives the active network the link properties that a device's has, which Robolectric's
     * lacks: this machine's first interface that is up, not loopback if another is, with its
     * addresses.
     */
    protected static void linkActiveNetwork() throws SocketException {
        NetworkInterface chosen = null;
        // Takes the first interface that is up and replaces it with the next interface that is up
        // only while the one held is loopback. With lo then eth0 up, eth0 wins; with only loopback
        // interfaces up, the last of them stays.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && (chosen == null || chosen.isLoopback())) {
                chosen = nif;
            }
        }
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(chosen.getName());
        for (InterfaceAddress address : chosen.getInterfaceAddresses()) {
            // Each Java address becomes a LinkAddress with its prefix length, for example an IPv4
            // address with prefix 24.
            link.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
        }
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Set on the shadow ConnectivityManager for the active network, so code that reads the
        // link properties gets this machine's interface.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }

    /**
     * Reports to the WebView's client that the page started and finished loading, as the WebView
     * of a device does.
     */
    protected static void reportPageLoaded(WebView webView, String url) {
        // Start comes before finish, as WebViewActivity's flag expects: the start clears
        // mLoadFailed, and the finish then reports success.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /**
     * An HTTP server on 127.0.0.1:port, not started; a server stopped just before may hold the
     * port for a moment.
     */
    protected static HttpServer loopbackServer(int port) throws Exception {
        // Up to 76 tries, 200 ms apart, which is about 15 seconds, before the BindException is
        // thrown.
        for (int i = 0; ; i++) {
            try {
                // A backlog of 0 lets the system choose its default queue length.
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (i == 75) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * The page's side of the bridge: records each answer as "callBackId code json" or
     * "throw callBackId className method msg".
     */
    protected static class Page implements IJsVm {
        /**
         * A thread-safe list, because the bridge may answer from other threads while the test
         * reads it.
         */
        public final List<String> answers = new CopyOnWriteArrayList<>();
        public final JSBridge bridge;
        private final Activity mActivity;

        public Page(Activity activity) {
            mActivity = activity;
            // The bridge is built on this Page, so its answers come to callJS and throwJS here
            // instead of to a WebView.
            bridge = new JSBridge(this);
        }

        @Override
        public Activity getActivity() {
            return mActivity;
        }

        @Override
        public void callJS(int callBackId, int code, String json) {
            answers.add(callBackId + " " + code + " " + json);
        }

        @Override
        public void throwJS(int callBackId, String className, String method, String msg) {
            answers.add("throw " + callBackId + " " + className + " " + method + " " + msg);
        }

        /**
         * Creates an object of the API class and answers its id.
         */
        public int init(String className) {
            // Uses callback id 1 and takes the answer added after this call, removing it so later
            // positions stay in step; that answer must already be there when postMessage returns,
            // or remove throws IndexOutOfBoundsException.
            int before = answers.size();
            bridge.postMessage(className, "init", 0, 1, "[]");
            String answer = answers.remove(before);
            // The id is the text between the first [ and the first ]: the answer 1 0 [3] gives 3.
            return Integer.parseInt(answer.substring(answer.indexOf('[') + 1, answer.indexOf(']')));
        }

        /**
         * Calls a method with a callback and waits for its first answer.
         */
        public String call(String className, int objId, String method, String paramsJson) {
            int before = answers.size();
            // The callback id, 100 plus the number of answers so far, differs for each call. The
            // answer is read by position, so it must be the first to arrive after this call.
            bridge.postMessage(className, method, objId, 100 + before, paramsJson);
            idleUntil(() -> answers.size() > before);
            return answers.get(before);
        }
    }
}
