/*
 * Drives the Login, Pay and SpecialCall APIs against a real game activity with the qianyou
 * plug-in, and calls LoginPlugin and UploadPlugin directly for upload and exit. Activity in the
 * SDK is counted from log lines under the QYSdk tag, so each test counts before acting and
 * compares afterwards. Answers collect in page.answers as callback id, code, then bracketed data.
 * post sends a message and idles until the list holds a given total, which is why tests clear it
 * between phases.
 */
package com.pi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.obmebex.sdkall.QYManager;
import com.pi.AppTestBase;
import com.pi.api.platform.PluginInit;
import com.pi.api.platform.SpecialCall;
import com.pi.game.BaseGameActivity;
import com.pi.plugin.interfaces.bean.SdkPlatformListBean;
import com.pi.plugin.interfaces.constant.SdkPlatform;
import com.pi.plugin_manager.utils.PluginUtils;
import com.pi.plugin_qianyou.LoginPlugin;
import com.pi.plugin_qianyou.UploadPlugin;
import com.pi.util.AppUtil;
import com.pi.util.PiResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/**
 * Login, Pay and SpecialCall through the JS bridge with the qianyou plug-in and the QY SDK
 * stand-in; the qianyou calls that have no API (upload, exit) reached directly.
 */
public class PlatformApiTest extends AppTestBase {

    /**
     * Answer collector built on the game activity and shared by every bridge call in a test.
     */
    private Page page;

    @Before
    public void setUp() {
        BaseGameActivity game = Robolectric.buildActivity(BaseGameActivity.class,
                new Intent().putExtra("loadUrl", "about:blank")).setup().get();
        // Guards the precondition that the activity just built is the one AppUtil reports as
        // current.
        assertEquals(game, AppUtil.getCurrentActivity());
        page = new Page(game);
    }

    /** Posts a call with callback id cbId and runs the looper until it has n answers in all. */
    private List<String> post(String cls, int id, String method, int cbId, String params, int n) {
        page.bridge.postMessage(cls, method, id, cbId, params);
        // n counts every answer since the last clear, not just this call's; with n 0 the condition
        // already holds.
        idleUntil(() -> page.answers.size() >= n);
        return page.answers;
    }

    private static String answerOf(List<String> answers, int cbId) {
        for (String a : answers) {
            // Matching the id followed by a space keeps id 1 from matching 11.
            if (a.startsWith(cbId + " ")) {
                // Returns the code and data part, for example 0 [] from 14 0 [].
                return a.substring(a.indexOf(' ') + 1);
            }
        }
        return null;
    }

    private static JSONObject json(String answer) throws Exception {
        // Takes the text between the first [ and the last ], then turns each backslash-quote back
        // into a quote so the embedded JSON string parses as an object.
        String body = answer.substring(answer.indexOf('[') + 1, answer.lastIndexOf(']'));
        return new JSONObject(body.replace("\\\"", "\""));
    }

    private static long sdkLogs(String prefix) {
        // Counts matches across every log for the tag so far, so callers must compare before and
        // after.
        return ShadowLog.getLogsForTag("QYSdk").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    private int loggedIn() {
        int login = page.init("Login");
        post("Login", login, "registerLoginCb", 11, "[\"qianyou\"]", 0);
        post("Login", login, "registerLogoutCb", 12, "[\"qianyou\"]", 0);
        assertTrue("register answers nothing at once", page.answers.isEmpty());
        // Login answers twice: once for its own callback 13 and once for the registered login
        // callback 11.
        post("Login", login, "login", 13, "[\"qianyou\"]", 2);
        return login;
    }

    @Test
    public void loginThenLogoutAnswersBothCallbacks() throws Exception {
        long inits = sdkLogs("init");
        long logins = sdkLogs("login ");
        int login = loggedIn();
        assertEquals(inits + 1, sdkLogs("init"));
        assertEquals(logins + 1, sdkLogs("login "));
        JSONObject data = json(answerOf(page.answers, 13));
        assertTrue(answerOf(page.answers, 13).startsWith("0 "));
        assertEquals(answerOf(page.answers, 13), answerOf(page.answers, 11));
        String userId = AppUtil.getApp().getSharedPreferences("qy_sdk", Context.MODE_PRIVATE)
                .getString("user_id", null);
        assertNotNull(userId);
        assertEquals(userId, data.getString("userId"));
        // platformUserId must end with the stored user id, and the timestamp is in seconds, within
        // a minute of now.
        assertEquals("000255", data.getString("platformId"));
        assertTrue(data.getString("platformUserId").endsWith(userId));
        long ts = Long.parseLong(data.getString("timestamp"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ts) < 60);
        assertFalse(data.getString("sign").isEmpty());

        page.answers.clear();
        post("Login", login, "logout", 14, "[\"qianyou\"]", 2);
        // PiResult(0, "shouldRelogin") puts the text in msg; a code-0 answer carries only data.
        assertEquals("0 []", answerOf(page.answers, 14));
        assertEquals("0 []", answerOf(page.answers, 12));

        page.answers.clear();
        // Each unregister answers only its own callback; the totals 1 and 2 count answers since
        // the clear.
        post("Login", login, "unRegisterLoginCb", 15, "[\"qianyou\"]", 1);
        post("Login", login, "unRegisterLogoutCb", 16, "[\"qianyou\"]", 2);
        assertEquals("0 []", answerOf(page.answers, 15));
        assertEquals("0 []", answerOf(page.answers, 16));

        // With no listener left, login and logout still answer their own callbacks.
        page.answers.clear();
        // With the listeners gone, login gives one answer and logout brings the total to two.
        assertTrue(post("Login", login, "login", 17, "[\"qianyou\"]", 1).get(0).startsWith("17 0 "));
        assertEquals("0 []", answerOf(post("Login", login, "logout", 18, "[\"qianyou\"]", 2), 18));
    }

    @Test
    public void pluginInitSkipsPluginsThatCannotBeBuiltAndRunsWithoutConfig() {
        String missing = "com.pi.plugin_none.MissingInitPlugin";
        // A class name that cannot be built is added, so PluginInit.init must skip it without
        // throwing; finally removes it so later tests see the same list.
        PluginUtils.pluginList.add(missing);
        try {
            PluginInit.init();
        } finally {
            PluginUtils.pluginList.remove(missing);
        }
        SdkPlatformListBean config = SdkPlatform.getSdkPlatformListBean();
        int scanned = PluginUtils.pluginList.size();
        // Rescanning with a null config must leave the list at the same size; finally restores the
        // config.
        SdkPlatform.setSdkPlatformListBean(null);
        try {
            PluginUtils.scanPlugins();
        } finally {
            SdkPlatform.setSdkPlatformListBean(config);
        }
        assertEquals(scanned, PluginUtils.pluginList.size());
    }

    @Test
    public void unknownPlatformAnswersCodeTwo() {
        int login = page.init("Login");
        // An unknown platform answers code 2 with a fixed text.
        assertEquals("21 2 [\\\"失败回调\\\"]", post("Login", login, "login", 21, "[\"nosuch\"]", 1).get(0));
        int pay = page.init("Pay");
        assertTrue(post("Pay", pay, "pay", 22, "[\"nosuch\",\"{}\"]", 2).get(1).startsWith("22 2 "));

        // The message names the platform; over the bridge a code-2 answer without data has a fixed text.
        List<PiResult<Object>> results = new ArrayList<>();
        // Called directly, so msg can be read; every method must report code 2 and name qianyou.
        SpecialCall special = new SpecialCall(page);
        special.call(results::add, "qianyou", "a", "b");
        special.getChannelType(results::add, "qianyou");
        special.showToolbar(results::add, "qianyou");
        special.hideToolbar(results::add, "qianyou");
        special.verifyRealName(results::add, "qianyou");
        assertEquals(5, results.size());
        for (PiResult<Object> r : results) {
            assertEquals(2, r.code);
            assertEquals("No plugin for platform: qianyou", r.msg);
        }
        int sc = page.init("SpecialCall");
        // The total reaches 3 here, and the third answer is for callback 23.
        assertTrue(post("SpecialCall", sc, "getChannelType", 23, "[\"qianyou\"]", 3).get(2).startsWith("23 2 "));
    }

    @Test
    public void payAnswersUnpaidAndSkipsSdkOnMissingField() {
        loggedIn();
        page.answers.clear();
        int pay = page.init("Pay");
        long paysBefore = sdkLogs("pay ");
        String full = "{\"cpOrderId\":\"o1\",\"roleId\":\"r1\",\"roleName\":\"n\",\"productId\":\"p1\","
                + "\"amount\":6,\"productName\":\"gems\",\"rate\":10,\"gameGold\":\"gold\"}";
        // The order JSON is quoted and sent as the second string argument.
        String params = "[\"qianyou\"," + JSONObject.quote(full) + "]";
        // With every field present the SDK pay runs once, giving one new log, and the answer is
        // the fixed code-2 text, meaning not paid.
        assertEquals("31 2 [\\\"失败回调\\\"]", post("Pay", pay, "pay", 31, params, 1).get(0));
        assertEquals(paysBefore + 1, sdkLogs("pay "));

        page.answers.clear();
        // Without rate the call stops before the SDK: no answer and no new pay log.
        String missing = "[\"qianyou\"," + JSONObject.quote(full.replace("\"rate\":10,", "")) + "]";
        page.bridge.postMessage("Pay", "pay", pay, 32, missing);
        // Idles without waiting for an answer, since none is expected.
        idleUntil(() -> true);
        assertTrue(page.answers.isEmpty());
        assertEquals(paysBefore + 1, sdkLogs("pay "));

        // Unconfirmed pays for role r1 come back as an empty list.
        assertEquals("33 0 [[]]", post("Pay", pay, "getUnconfirmPays", 33, "[\"qianyou\",\"r1\"]", 1).get(0));
        // confirmPay brings the total to two answers, and the second holds an empty object.
        assertEquals("34 0 [{}]", post("Pay", pay, "confirmPay", 34, "[\"qianyou\",\"o1\"]", 2).get(1));
    }

    @Test
    public void uploadSendsRoleWithDefaults() {
        // Passes a null first argument and only three role fields; the rest must come from the
        // defaults checked below.
        new UploadPlugin().upload(null, "{\"roleId\":\"42\",\"roleLevel\":30,\"upLevelTime\":\"99\"}");
        // The string form of the SDK's stored role info is searched for each expected key=value
        // piece.
        String role = String.valueOf(QYManager.getInstace().getRoleInfos());
        for (String part : new String[]{"infoType=1,", "roleId=42,", "roleLevel=30,", "serverId=1,",
                "roleName=无,", "serverName=testServer,", "roleUpLevelTime=99,", "vip=1,", "fightPower=10000}"}) {
            assertTrue(role + " lacks " + part, role.contains(part));
        }
    }

    @Test
    public void exitDestroysSdkAndKillsProcess() {
        LoginPlugin plugin = new LoginPlugin();
        List<PiResult<JSONObject>> logins = new ArrayList<>();
        plugin.registerLoginCb(logins::add);
        plugin.login(logins::add);
        // Waits until the login answer arrives before counting destroys.
        idleUntil(() -> !logins.isEmpty());
        long destroys = sdkLogs("sdkDestroy");
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        plugin.QyExit();
        // ShadowProcess records the kill instead of ending the test process, so exit can be waited
        // for and checked.
        idleUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(destroys + 1, sdkLogs("sdkDestroy"));
    }
}
