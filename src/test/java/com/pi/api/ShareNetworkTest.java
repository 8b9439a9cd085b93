/*
 * Drives the ShareNative and Network bridge objects through a BaseGameActivity built by
 * Robolectric. Calls go in through Page, and the answer strings it collects are checked; each
 * answer is a callback id, a status code and a JSON-escaped argument list. The share tests
 * register fake send targets in the shadow package manager and read the chooser intent that the
 * activity starts. The network tests set the shadow connectivity, traffic and telephony state
 * before posting. They then idle the main looper, or poll with idleUntil, until the asynchronous
 * answer or log line arrives. setUp builds a fresh activity and Page for every test, so callback
 * counters and answers never carry over.
 */
package com.pi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pi.AppTestBase;
import com.pi.HostDnsResolver;
import com.pi.api.base.ShareNative;
import com.pi.game.BaseGameActivity;
import com.pi.util.AppUtil;
import com.pi.util.ThreadUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * ShareNative and Network through the JS bridge.
 */
public class ShareNetworkTest extends AppTestBase {

    /**
     * Tail of the answer to a failed call: status 2 followed by one escaped string argument. Tests
     * put the callback id in front of it.
     */
    private static final String FAILED = "2 [\\\"失败回调\\\"]";
    private BaseGameActivity game;
    private Page page;
    private Application app;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(BaseGameActivity.class,
                new Intent().putExtra("loadUrl", "about:blank")).setup().get();
        page = new Page(game);
        app = RuntimeEnvironment.getApplication();
        resetFileProvider();
    }

    /**
     * Writes three bytes to shot.png in the cache dir and returns its absolute path. The share
     * path only needs the file to exist. The path is pasted unescaped into a JSON array, which
     * works only while it holds no quote or backslash.
     */
    private String image() throws Exception {
        File f = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        return f.getAbsolutePath();
    }

    /**
     * Registers an activity whose filter matches ACTION_SEND in the default category with any MIME
     * type, so a query for send targets finds it. Calling it twice with one package adds two
     * separate components.
     */
    private void installShareApp(String pkg, String cls) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName c = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The wildcard type is well formed, so the checked exception is not expected here.
            // Wrapping it in AssertionError keeps the helper free of a throws clause.
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(c, filter);
    }

    @Test
    public void shareWithoutShareAppAnswersCodeTwo() throws Exception {
        installShareApp("com.example.notes", "com.example.notes.ShareActivity");
        int id = page.init("ShareNative");
        // Only the notes component is installed, and it is not among the apps ShareNative offers,
        // so both calls fail with status 2. The ids 100 and 101 come from successive page.call
        // calls on this Page.
        assertEquals("100 " + FAILED, page.call("ShareNative", id, "shareText", "[\"hello\"]"));
        assertEquals("101 " + FAILED, page.call("ShareNative", id, "shareImage", "[\"" + image() + "\"]"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void shareOffersListedAppsAndAnswersTheChosenOne() throws Exception {
        installShareApp("com.example.notes", "com.example.notes.ShareActivity");
        installShareApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        installShareApp("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        int id = page.init("ShareNative");

        page.bridge.postMessage("ShareNative", "shareText", id, 7, "[\"hello\"]");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", target.getStringExtra(Intent.EXTRA_TEXT));
        // With two offered components installed, one becomes the chooser's main intent and the
        // other its only extra initial intent. The unoffered notes component appears in neither.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertTrue(target.getComponent().getClassName().startsWith("com.tencent.mm.ui.tools.Share"));
        // Opening the chooser answers nothing; the answer waits for the chosen-app report below.
        assertTrue(page.answers.isEmpty());
        // The chooser reports the chosen app through the broadcast PendingIntent to MyBroadcastReceiverQ.
        PendingIntent pi = PendingIntent.getBroadcast(app, 100, new Intent(app, ShareNative.MyBroadcastReceiverQ.class),
                PendingIntent.FLAG_NO_CREATE);
        // With FLAG_NO_CREATE, getBroadcast returns only the PendingIntent that ShareNative
        // already made for request code 100 and this receiver, or null, so send succeeds only if
        // that callback was set up. The fill-in intent adds EXTRA_CHOSEN_COMPONENT the way the
        // system reports a choice.
        pi.send(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcast is only recorded, so the last recorded intent is handed by hand to a new
        // receiver, which answers the pending shareText call.
        new ShareNative.MyBroadcastReceiverQ().onReceive(app, sent.get(sent.size() - 1));
        // The answer reuses callback id 7 from postMessage, with status 0 and the label that
        // ShareNative gives the chosen component.
        assertEquals("7 0 [\\\"微信朋友圈\\\"]", page.answers.get(0));

        page.answers.clear();
        page.bridge.postMessage("ShareNative", "shareImage", id, 8, "[\"" + image() + "\"]");
        target = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The image goes out as a content URI from the app's file provider, not as a file path.
        assertTrue(stream.getAuthority().endsWith(".android7.pi_file_provider"));

        String missing = new File(app.getCacheDir(), "none.png").getAbsolutePath();
        // A missing file fails at once and no chooser starts. This is the first page.call on this
        // Page, hence id 100.
        assertEquals("100 " + FAILED, page.call("ShareNative", id, "shareImage", "[\"" + missing + "\"]"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * connected false sets the active network info to null, which reads as no network. The subtype
     * lets a mobile network be told apart by generation.
     */
    private static void setNetwork(int type, int subtype, boolean connected) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void networkTypeAndStateChanges() {
        int id = page.init("Network");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals("100 0 [\\\"wifi\\\"]", page.call("Network", id, "getType", "[]"));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        // A mobile network with the LTE subtype is reported as 4g, while Wi-Fi ignores the
        // subtype.
        assertEquals("101 0 [\\\"4g\\\"]", page.call("Network", id, "getType", "[]"));

        page.answers.clear();
        page.bridge.postMessage("Network", "registerNetworkState", id, 9, "[]");
        setNetwork(0, 0, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The state answer comes after looper work, so the test polls instead of idling once.
        // Every change is answered under the registered callback id 9.
        idleUntil(() -> page.answers.size() == 1);
        assertEquals("9 0 [{\\\"networkType\\\":\\\"none\\\",\\\"isConnected\\\":false}]", page.answers.get(0));
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> page.answers.size() == 2);
        assertEquals("9 0 [{\\\"networkType\\\":\\\"wifi\\\",\\\"isConnected\\\":true}]", page.answers.get(1));

        page.bridge.postMessage("Network", "unRegisterNetworkState", id, 0, "[]");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After unregistering, no answer is expected, so a single idle pass is enough before
        // checking that the count stays at 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page.answers.size());
    }

    @Test
    public void netSpeedIsKilobytesPerSecond() throws Exception {
        int id = page.init("Network");
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadUtils.getCachedPool();
        // Records the pool threads already busy, so the final check only needs the pool to fall
        // back to that baseline.
        int busy = pool.getActiveCount();
        ShadowTrafficStats.setTotalRxBytes(1000);
        page.bridge.postMessage("Network", "getNetSpeed", id, 9, "[]");
        // The counter rises by 20 × 1024 = 20480 bytes between the call and the sample, that is 20
        // KB. With at least 1.1 s of wall-clock time gone, the rate is at most about 18.2, which
        // lies inside (0, 20].
        ShadowTrafficStats.setTotalRxBytes(1000 + 20 * 1024);
        // The sample is taken 10 s later (looper time); the rate divides by wall-clock seconds.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> !page.answers.isEmpty());
        String answer = page.answers.get(0);
        assertTrue(answer, answer.startsWith("9 0 ["));
        // Cuts off the five characters of "9 0 [" and the closing bracket, leaving only the
        // number.
        double kb = Double.parseDouble(answer.substring(5, answer.length() - 1));
        assertTrue(answer, kb > 0 && kb <= 20);
        // no pool thread is left behind
        idleUntil(() -> pool.getActiveCount() <= busy);
    }

    @Test
    @Config(shadows = HostDnsResolver.class)
    public void dnsResolverAnswersAddressesOrError() {
        int id = page.init("Network");
        String answer = page.call("Network", id, "dnsResolver", "[\"localhost\"]");
        assertTrue(answer, answer.contains(" 0 [\\\"[") && answer.contains("127.0.0.1"));
        answer = page.call("Network", id, "dnsResolver", "[\"[bad\"]");
        // A host that cannot be parsed still answers status 0, carrying the exception text as its
        // string argument.
        assertTrue(answer, answer.contains(" 0 [\\\"android.net.DnsResolver$DnsException"));
    }

    @Test
    public void phoneStateReadsTheActiveNetworksAddresses() throws Exception {
        linkActiveNetwork();
        int id = page.init("Network");
        page.bridge.postMessage("Network", "getPhoneState", id, 0, "[]");
        // linkActiveNetwork from AppTestBase gives the active network link properties.
        // getPhoneState then logs the address list under PiApp off the calling thread, so the logs
        // are polled.
        idleUntil(() -> ShadowLog.getLogsForTag("PiApp").stream().anyMatch(l -> l.msg.startsWith("当前网络ip地址::: [")));
    }

    @Test
    public void phoneStateWithoutLinkPropertiesLogsTheSignalOfA3gCell() {
        int id = page.init("Network");
        page.bridge.postMessage("Network", "getPhoneState", id, 0, "[]");
        ShadowTelephonyManager tm = shadowOf(AppUtil.getApp().getSystemService(TelephonyManager.class));
        // With no link properties, getPhoneState registers a telephony listener in the background,
        // so the test waits until one is set before pushing a signal.
        idleUntil(() -> tm.getListener() != null);
        tm.setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(-85, 99, -95, -10), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        // The logged value -95 is the third WCDMA constructor argument, not the first, -85. The
        // check runs without idling, so the line must be logged while setSignalStrength runs.
        assertTrue(ShadowLog.getLogsForTag("PiApp").stream().anyMatch(l -> l.msg.equals("当前为移动网络，信号强度:一般;-95dbm")));
    }
}
