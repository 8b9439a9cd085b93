/*
 * Tests the App bridge API one method at a time through a Page on the game screen. setUp creates
 * one App object, and every call uses its id. valueOf asserts code 0 and unwraps the value, while
 * code alone is checked where a call must fail with 2. Tests that change static state, such as the
 * run-config map or App.QuickChannel, put it back in finally blocks. Intents the API starts are
 * read from the game activity's or the application's shadow.
 */
package com.pi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;


import com.pi.api.base.App;
import com.pi.game.OpenWebActivity;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.util.AppUtil;
import com.pi.util.PathUtils;
import com.pi.util.SPUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class AppApiTest extends ApiTestBase {
    private int app;
    private Context ctx;

    @Before
    public void setUp() {
        startGame();
        app = page.init("App");
        ctx = AppUtil.getApp();
    }

    private String call(String method, String params) {
        return page.call("App", app, method, params);
    }

    private Object valueOf(String method, String params) throws Exception {
        String answer = call(method, params);
        // The answer text is the assertion message, so a failing call shows what came back.
        assertEquals(answer, 0, code(answer));
        return value(answer);
    }

    @Test
    public void bridgeFindsEveryApiClass() {
        for (String cls : new String[]{"App", "Asset", "File", "ShareNative", "Network",
                "Screen", "Ad", "Login", "Pay", "SpecialCall", "Dialog"}) {
            // Every listed class is found and gets a positive object id.
            assertTrue(cls, page.init(cls) > 0);
        }
        post("NoSuchApi", 0, "init", 7, "[]");
        // An unknown class answers a throw line that carries the callback id 7, the class and the
        // method.
        assertTrue(page.answers.get(0), page.answers.get(0).startsWith("throw 7 NoSuchApi init"));
    }

    @Test
    public void reportsAppFactsAndRunConfig() throws Exception {
        assertEquals("com.tencent.tmgp.p2y9y.qianyouyx", valueOf("getPackageName", "[]"));
        assertEquals("1.0.0", valueOf("getVersionName", "[]"));
        assertEquals(1, valueOf("getVersionCode", "[]"));
        assertEquals("qianyou", valueOf("getFlavorName", "[]"));
        assertEquals("", valueOf("getChannelInfo", "[]"));
        // This is the default that GameScreenTest restores after changing it. An unknown key
        // answers an empty string, not an error.
        assertEquals("730504", valueOf("getRunconfigValue", "[\"key720517\"]"));
        assertEquals("", valueOf("getRunconfigValue", "[\"no_such_key\"]"));
        assertEquals("1", valueOf("getApiVersion", "[]"));
        // The JSON number may come back as Integer or Long, so both sides are compared as long.
        assertEquals(AppUtil.getInitTime(), ((Number) valueOf("getProcessId", "[]")).longValue());
        JSONObject sign = new JSONObject((String) valueOf("getMethodSign", "[]"));
        assertTrue(sign.toString(), sign.length() > 0);

        // the channel falls back to "Default" when run_config has none
        Field f = AppUtil.class.getDeclaredField("sRunConfigMap");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, String> config = (Map<String, String>) f.get(null);
        String channel = config.remove("channel");
        try {
            assertEquals("Default", valueOf("getFlavorName", "[]"));
        } finally {
            config.put("channel", channel);
        }

        // With no QuickChannel set, getChannelQuick fails with code 2. setChannelQuick makes it
        // answer the value.
        App.QuickChannel = null;
        try {
            assertEquals(2, code(call("getChannelQuick", "[]")));
            App.setChannelQuick("quick1");
            assertEquals("quick1", valueOf("getChannelQuick", "[]"));
        } finally {
            App.QuickChannel = null;
        }
    }

    @Test
    public void reportsDeviceIds() throws Exception {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", valueOf("getDeviceID", "[]"));
        // This particular ANDROID_ID answers an empty device ID.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("", valueOf("getDeviceID", "[]"));

        Object oaid = valueOf("getOAID", "[]");
        // The OAID answer equals the value stored in the oaid_device_id preferences under the key
        // oaid.
        assertEquals(ctx.getSharedPreferences("oaid_device_id", 0).getString("oaid", null), oaid);
        assertNotNull(oaid);

        File temp = new File("/sys/class/thermal/thermal_zone0/temp");
        String answer = call("getTemperature", "[]");
        // The thermal file belongs to the machine running the test. When it is readable, the
        // answer is its milli-degrees divided by 1000 as text, so 45000 gives "45.0". Otherwise
        // the call fails with 2.
        if (temp.canRead()) {
            float milli = Float.parseFloat(new String(Files.readAllBytes(temp.toPath())).trim());
            assertEquals(Float.toString(milli / 1000), value(answer));
        } else {
            assertEquals(2, code(answer));
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void getInfoGivesScreenSafeAreaLanguageAndMemory() throws Exception {
        // The zh-rCN qualifier makes the language answer "zh_CN".
        JSONObject info = (JSONObject) valueOf("getInfo", "[]");
        Point size = new Point();
        game.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(size.x, info.getInt("screenWidth"));
        assertEquals(size.y, info.getInt("screenHeight"));
        assertTrue(info.getInt("statusBarHeight") > 0);
        // no display cutout: the safe area is the whole screen
        assertEquals(0, info.getInt("safearea_left"));
        assertEquals(0, info.getInt("safearea_top"));
        assertEquals(size.x, info.getInt("safearea_right"));
        assertEquals(size.y, info.getInt("safearea_bottom"));
        assertEquals(size.x, info.getInt("safearea_width"));
        assertEquals(size.y, info.getInt("safearea_height"));
        assertEquals("zh_CN", info.getString("language"));
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        // memory is totalMem as a decimal string.
        assertEquals(String.valueOf(mem.totalMem), info.getString("memory"));
    }

    @Test
    public void openWebViewAnswersTagThatCloseWebViewCloses() throws Exception {
        String url = "https://example.org/page";
        // The tag openWebView answers is what closeWebView takes in order to finish that activity.
        String tag = (String) valueOf("openWebView", "[{\"url\":\"" + url + "\"}]");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OpenWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("loadUrl"));
        Activity web = Robolectric.buildActivity(OpenWebActivity.class, intent).setup().get();
        WebView webView = web.findViewById(com.pi.webview.R.id.openWeb);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // closeWebView answers an empty array, which value turns into null.
        assertNull(valueOf("closeWebView", "[\"" + tag + "\"]"));
        assertTrue(web.isFinishing());
        // A parameter that is not a JSON object fails with 2.
        assertEquals(2, code(call("openWebView", "[\"not json\"]")));
    }

    @Test
    public void startsViewAndShareIntents() throws Exception {
        post("App", app, "webOpen", 0, "[\"https://example.org/a\"]");
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/a", i.getDataString());

        post("App", app, "openAppstore", 0, "[]");
        assertEquals("market://details?id=" + ctx.getPackageName(),
                shadowOf(game).getNextStartedActivity().getDataString());

        post("App", app, "shareText", 0, "[\"look at this\"]");
        // chosen checks for a chooser and returns the intent it wraps.
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("look at this", send.getStringExtra(Intent.EXTRA_TEXT));

        post("App", app, "share", 0, "[\"content://media/images/1\"]");
        send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://media/images/1", send.getDataString());
        // The shared content Uri must carry read permission for the receiving app.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // shareImage takes a list of Uris, which no JSON parameter can carry: called as Java does
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://a/1"), Uri.parse("content://a/2")));
        new App(page).shareImage(uris);
        send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(uris, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    private Intent chosen() {
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void installApkStartsInstallOnlyForNamesInsideApkFolder() throws Exception {
        // The APK must exist under data/apk before installApk is asked for it by name.
        File apk = new File(PathUtils.getExternalAppDataPath(), "data/apk/new.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(apk)) {
            os.write(new byte[]{0x50, 0x4b});
        }
        // Install permission is granted and the file provider reset, so the install intent can be
        // built.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        resetFileProvider();
        Application application = (Application) ctx.getApplicationContext();
        post("App", app, "installApk", 500, "[\"new.apk\"]");
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through a content Uri of the app's file provider, whose authority
        // is the package name plus ".android7.pi_file_provider".
        assertEquals(ctx.getPackageName() + ".android7.pi_file_provider", install.getData().getAuthority());

        // A name reaching outside the apk folder, or an empty name, fails with 2 and starts no
        // activity.
        assertEquals(2, code(call("installApk", "[\"../new.apk\"]")));
        assertEquals(2, code(call("installApk", "[\"\"]")));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void clearCacheEmptiesDataButKeepsEngineFiles() throws Exception {
        // clearCache must delete the external data cache and the internal cache dir, but keep the
        // so and bin engine files.
        File data = new File(PathUtils.getExternalAppDataPath(), "data");
        File cached = new File(data, "cache/page.js");
        File engine = new File(data, "so/libengine.so");
        File internalCached = new File(ctx.getCacheDir(), "page.tmp");
        File internalEngine = new File(PathUtils.getInternalAppDataPath(), "data/bin/1/libapp_start.so");
        for (File file : new File[]{cached, engine, internalCached, internalEngine}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile() || file.exists());
        }
        // After clearing, sandboxVersion goes back to "0.0.0".
        SPUtils.setParam("sandboxVersion", "9.9.9");
        assertEquals(0, code(call("clearCache", "[]")));
        assertFalse(cached.exists());
        assertTrue(engine.exists());
        assertFalse(internalCached.exists());
        assertTrue(internalEngine.exists());
        assertEquals("0.0.0", SPUtils.getParam("sandboxVersion", ""));
    }

    @Test
    public void privacyAgreementStoresAcceptanceAndRunsFirstOpen() throws Exception {
        // The list is cleared first, so the check proves that PrivacyAgreement rebuilt it.
        SdkPlatform.setSdkPlatformListBean(null);
        assertEquals("result", valueOf("PrivacyAgreement", "[true]"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isAccept", false));
        assertEquals("qianyou", SdkPlatform.getSdkPlatformListBean().list.get(0).name);
    }

    @Test
    public void appLifeListenerReportsShowAndHideUntilRemoved() throws Exception {
        // Callback 300 receives onHide on pause and onShow on resume, in that order.
        post("App", app, "registerAppLifeListener", 300, "[]");
        controller.pause();
        controller.resume();
        assertEquals(Arrays.asList("300 0 [\\\"onHide\\\"]", "300 0 [\\\"onShow\\\"]"), page.answers);
        post("App", app, "unRegisterAppLifeListener", 0, "[]");
        controller.pause();
        controller.resume();
        // After unregistering, pause and resume add no answers.
        assertEquals(2, page.answers.size());

        // an activity that is neither a BaseActivity nor the native screen cannot take it
        Page plain = new Page(Robolectric.buildActivity(Activity.class).setup().get());
        // The same call on a plain Activity fails with code 2.
        int id = plain.init("App");
        assertEquals(2, code(plain.call("App", id, "registerAppLifeListener", "[]")));
    }

    @Test
    public void softInputListenerReportsKeyboardHeightUntilRemoved() throws Exception {
        // Callback 400 receives the keyboard height. Shrinking the display by 300 gives 300, and
        // restoring it gives 0.
        post("App", app, "registerSoftInputChangedListener", 400, "[]");
        View content = game.findViewById(android.R.id.content);
        ShadowDisplay display = shadowOf(game.getWindowManager().getDefaultDisplay());
        int height = game.getWindow().getDecorView().getHeight();
        display.setHeight(height - 300);
        // The global layout pass is dispatched by hand so the listener sees each display change.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        display.setHeight(height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("400 0 [300]", "400 0 [0]"), page.answers);

        post("App", app, "unregisterSoftInputChangedListener", 0, "[]");
        // After unregistering, a new height change adds no answers.
        display.setHeight(height - 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(2, page.answers.size());
    }
}
