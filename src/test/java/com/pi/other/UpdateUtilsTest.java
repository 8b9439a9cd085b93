/*
 * Exercises the static entry points of UpdateUtils: asset lookups, the per-template code and
 * resource store, the progress and tip dialogs, index.html generation, and starting and finishing
 * activities. Dialog and activity calls work through UpdateUtils.sActivity, which resumedActivity
 * sets to a weak reference to a freshly set-up activity. Those calls post to the main looper, so
 * each is followed by an idle before its effect is checked. The tests expect the packed assets cfg
 * and app/game/index.html to exist.
 */
package com.pi.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.pi.AppTestBase;
import com.pi.plugin_qianyou.QianyouActivity;
import com.pi.util.AppUtil;
import com.pi.util.FileIOUtils;
import com.pi.util.PathUtils;
import com.pi.util.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class UpdateUtilsTest extends AppTestBase {

    /**
     * Reads a whole asset in 4 KiB chunks; tests use it for the expected bytes and sizes.
     */
    private static byte[] asset(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = AppUtil.getApp().getAssets().open(path)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Must run before any dialog or activity call, because those calls reach the activity through
     * sActivity.
     */
    private static Activity resumedActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateUtils.sActivity = new WeakReference<>(activity);
        return activity;
    }

    @Test
    public void assetsCallbacksAnswerSizeFolderOrNone() throws Exception {
        byte[] cfg = asset("cfg");
        assertEquals(cfg.length, UpdateUtils.getAssetsFileInfo("cfg"));
        assertEquals(-1, UpdateUtils.getAssetsFileInfo("app/game"));
        // The size query codes its answer: the byte count for a file, -1 for a folder, -2 for a
        // missing path.
        assertEquals(-2, UpdateUtils.getAssetsFileInfo("no/such/file"));

        assertArrayEquals(cfg, UpdateUtils.readAssetsFile("cfg"));
        // A missing asset reads as an empty array, not null.
        assertEquals(0, UpdateUtils.readAssetsFile("no/such/file").length);

        Object[] files = UpdateUtils.readAssetsDir("app/game");
        assertEquals(1, files.length);
        UpdateUtils.SonFile file = (UpdateUtils.SonFile) files[0];
        assertEquals("app/game/index.html", file.path);
        // For a file entry, SonFile.type holds the file's size in bytes.
        assertEquals(asset("app/game/index.html").length, file.type);

        assertEquals(0, UpdateUtils.readAssetsDir("no/such/dir").length);
    }

    @Test
    public void engineStoresSysCodePathsAndRes() {
        byte[] code = {1, 2, 3};
        UpdateUtils.setSysCode("tpl", code);
        assertArrayEquals(code, UpdateUtils.getGameBean().getSysCode());

        // nanoTime makes the key unique, so an entry that another test left in the shared resource
        // map cannot match here.
        String path = "res/t4-" + System.nanoTime() + ".png";
        UpdateUtils.setPath("tpl", path, 2, "/full/a.png");
        UpdateUtils.setRes("tpl", path, new byte[]{9});
        // setPath and setRes on the same path fill one ResBean. The bean fetched here is changed
        // in place by the later setPath, as the checks that follow show.
        UpdateUtils.GameBean.ResBean bean = UpdateUtils.getGameBean().getResMap().get(path);
        assertEquals(2, bean.getPathType());
        assertEquals("/full/a.png", bean.getFullPath());
        assertArrayEquals(new byte[]{9}, bean.getRes());
        // a later path keeps the res and an empty full path is stored as none
        UpdateUtils.setPath("tpl", path, 1, "");
        assertEquals(1, bean.getPathType());
        assertNull(bean.getFullPath());
        assertArrayEquals(new byte[]{9}, bean.getRes());

        // setRes on a path that never had setPath still creates the entry.
        String resFirst = path + ".res";
        UpdateUtils.setRes("tpl", resFirst, new byte[]{7});
        assertArrayEquals(new byte[]{7}, UpdateUtils.getGameBean().getResMap().get(resFirst).getRes());
    }

    @Test
    public void downloadProgressOpensMovesAndClosesDialog() {
        resumedActivity();
        // -1 opens the progress dialog, a plain number sets its bar, and -2 closes it.
        UpdateUtils.setDownloadProgress(-1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        try {
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            ProgressBar bar = dialog.findViewById(R.id.pb_progress);
            UpdateUtils.setDownloadProgress(42);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(42, bar.getProgress());
        } finally {
            // Closing in finally keeps a failed assertion from leaving a showing dialog for the
            // next test.
            UpdateUtils.setDownloadProgress(-2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        // after closing, a number no longer reaches a dialog, and -1 opens a new one
        UpdateUtils.setDownloadProgress(10);
        shadowOf(Looper.getMainLooper()).idle();
        UpdateUtils.setDownloadProgress(-1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        UpdateUtils.setDownloadProgress(-2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again != dialog);
        assertFalse(again.isShowing());
    }

    @Test
    public void forceUpdateEndAndAlertShowTipsDialog() {
        Activity activity = resumedActivity();
        // -3 shows the tips dialog carrying the force-update-finished message.
        UpdateUtils.setDownloadProgress(-3);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.s05_tips), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.s33_force_update_finish), shadowOf(dialog).getMessage().toString());

        UpdateUtils.alert("engine says hi");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.s05_tips), shadowOf(alert).getTitle().toString());
        assertEquals("engine says hi", shadowOf(alert).getMessage().toString());
        // one button only (its OK ends the app, so it is not clicked here)
        assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The app is not finishing because OK was never clicked.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cfgHtmlWritesIndexWithCfgs() throws Exception {
        File data = new File(PathUtils.getExternalAppDataPath(), "data");
        // Builds data/index.html embedding the assets cfg text. With no data/cfg, __dataCfg is
        // written as null.
        UpdateUtils.cfg_html();
        String html = FileIOUtils.readFile2String(new File(data, "index.html"));
        assertTrue(html, html.contains("window.__assetsCfg = " + UpdateUtils.readAssetsCfg()));
        assertTrue(html, html.contains("window.__dataCfg =null"));
        // the asset "boot/index_old.html" is not packed: nothing copied, no error
        assertFalse(new File(data, "index_old.html").exists());

        FileIOUtils.writeFileFromString(new File(data, "cfg"), "[{\"apk\":{\"version\":\"2.0.0\"}}]");
        UpdateUtils.cfg_html();
        html = FileIOUtils.readFile2String(new File(data, "index.html"));
        // data/cfg holds an array, and __dataCfg receives its first element: [{"apk":…}] becomes
        // {"apk":…}.
        assertTrue(html, html.contains("window.__dataCfg ={\"apk\":{\"version\":\"2.0.0\"}}"));
    }

    @Test
    public void startNativeActivityAndKillSplash() {
        Activity activity = resumedActivity();
        // Starts QianyouActivity from sActivity and leaves that activity running; only
        // killSplashActivity finishes it.
        UpdateUtils.startNativeActivity();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QianyouActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        UpdateUtils.killSplashActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
