/*
 * Checks how UpdateManagerForPi.checkUpdateByLocalCfg decides between letting the game in and
 * showing update dialogs. It writes data/cfg with a chosen apk version against the app's version
 * 1.0.0. check() builds the activity, writes or deletes the cfg, resets the counter, runs the
 * check and idles. Its callback increments mIntoGame, so 1 means the game went in and 0 means a
 * dialog holds it. Downloads are served by a loopback HTTP server on the port that the mirror list
 * names, and land under data/download/apk.
 */
package com.pi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.pi.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateManagerForPiTest extends AppTestBase {

    /**
     * The download test's server must listen on this port, or no mirror answers.
     */
    private static final String MIRRORS = "http://127.0.0.1:18207";
    /**
     * Counts calls to the into-game callback passed to the check.
     */
    private final AtomicInteger mIntoGame = new AtomicInteger();
    /** The "cfg" entry of data/cfg: its item 3 lists the mirrors the apk is fetched from. */
    private String mCfgEntry = ",\"cfg\":[\"cfg\",\"\",\"\",[\"" + MIRRORS + "/a\",\"" + MIRRORS + "/b\"]]";

    /** Runs the check with data/cfg naming that apk version (none: no data/cfg) on a resumed activity. */
    private Activity check(String apkVersion) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File cfg = new File(PathUtils.getExternalAppDataPath(), "data/cfg");
        if (apkVersion != null) {
            FileIOUtils.writeFileFromString(cfg, "[{\"apk\":{\"version\":\"" + apkVersion
                    + "\"},\"so\":{\"version\":\"1.0.0\"}" + mCfgEntry + "}]");
        } else {
            cfg.delete();
        }
        mIntoGame.set(0);
        // The check posts its dialogs and callback, so the idle that follows is needed before
        // reading either.
        new UpdateManagerForPi(activity).checkUpdateByLocalCfg(mIntoGame::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sameOlderOrSmallVersionLetsGameIn() {
        assertEquals("1.0.0", AppUtil.getAppVersionName());
        // Same, older, last-part-only newer and empty versions all let the game in, and no dialog
        // ever appears.
        for (String version : new String[]{"1.0.0", "0.9.9", "1.0.1", ""}) {
            check(version);
            assertEquals(version, 1, mIntoGame.get());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noDataCfgGoesByNetAndLetsGameIn() {
        // assets/cfg names no "cfg" address list, so nothing is fetched and the game goes on
        check(null);
        assertEquals(1, mIntoGame.get());
    }

    @Test
    public void newerVersionOffersUpdate() {
        // middle and big updates (no apk downloaded yet) show the notice and keep the game out
        for (String version : new String[]{"1.1.0", "2.0.0"}) {
            Activity activity = check(version);
            assertEquals(version, 0, mIntoGame.get());
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(version, notice.isShowing());
            assertEquals(activity.getString(R.string.s18_new_version_tips), shadowOf(notice).getTitle().toString());
            // Resetting makes the next round's latest dialog its own.
            ShadowAlertDialog.reset();
        }
        // declining a middle update lets the game in
        check("1.1.0");
        // The negative button of a middle-update notice calls the into-game callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mIntoGame.get());
    }

    @Test
    public void unreadableCfgLetsGameIn() {
        // a newer version with no mirror list, and a cfg that is no JSON
        mCfgEntry = "";
        check("2.0.0");
        assertEquals(1, mIntoGame.get());
        // A lone "]" closes the array early, leaving text that is not JSON; the game still goes in
        // and no dialog appears.
        mCfgEntry = "]";
        check("2.0.0");
        assertEquals(1, mIntoGame.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadSkipsMirrorAnsweringError() throws Exception {
        HttpServer server = loopbackServer(18207);
        // Paths under /a/ answer 404 and everything else answers 200, so the apk must come from
        // the second mirror.
        server.createContext("/", exchange -> {
            boolean first = exchange.getRequestURI().getPath().startsWith("/a/");
            byte[] body = (first ? "not found" : "apk from b").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(first ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = check("1.1.0");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The file name is the version with dots turned to underscores: 1.1.0 gives 1_1_0.apk.
            File apk = new File(PathUtils.getExternalAppDataPath(), "data/download/apk/1_1_0.apk");
            // The install-tips dialog appears once the download has finished, so the test polls
            // for its title.
            idleUntil(() -> activity.getString(R.string.s28_install_tips).equals(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ""));
            assertEquals("apk from b", FileIOUtils.readFile2String(apk));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void middleUpdateSkippedWhenDeclinedOrTurnedOff() {
        // Storing 1.1.0 as ApkVersion makes that version skipped, while 1.2.0 still asks.
        AppUtil.getApp().getSharedPreferences("ApkVersion", Context.MODE_PRIVATE).edit()
                .putString("ApkVersion", "1.1.0").commit();
        check("1.1.0");
        assertEquals(1, mIntoGame.get());
        check("1.2.0");
        assertEquals(0, mIntoGame.get());
        try {
            // Setting key6874 in the run config turns middle updates off (1.2.0 goes in), but a
            // big update (2.0.0) still asks. The finally clears it for other tests.
            AppUtil.setConfigByRunConfigTxt("key6874", "2022");
            check("1.2.0");
            assertEquals(1, mIntoGame.get());
            check("2.0.0");
            assertEquals(0, mIntoGame.get());
        } finally {
            AppUtil.setConfigByRunConfigTxt("key6874", null);
        }
    }

    @Test
    public void downloadedApkShowsInstallDialog() throws Exception {
        File apk = new File(PathUtils.getExternalAppDataPath(), "data/download/apk/1_1_0.apk");
        // An apk already present for the version leads straight to the install dialog instead of
        // the update notice.
        FileIOUtils.writeFileFromString(apk, "apk");
        Activity activity = check("1.1.0");
        assertEquals(0, mIntoGame.get());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.s28_install_tips), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.s29_is_install), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.s30_install),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // its negative button (exit) ends the app and is not clicked here

        // Install without the install permission asks for it
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // Without the install permission, the button opens the unknown-sources settings for this
        // package and leaves the dialog showing.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:" + activity.getPackageName(), ask.getDataString());
        assertTrue(dialog.isShowing());

        // with it, the apk goes to the installer
        resetFileProvider();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The installer is started from the application context with a file-provider content URI
        // under its external root, plus the read-permission flag.
        Intent install = shadowOf((android.app.Application) AppUtil.getApp()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://" + activity.getPackageName() + ".android7.pi_file_provider",
                install.getDataString().substring(0, install.getDataString().indexOf("/external/")));
        assertTrue(install.getDataString(), install.getDataString().endsWith("/data/download/apk/1_1_0.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
