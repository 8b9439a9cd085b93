/*
 * Drives the Dialog and Screen APIs and the storage permission helper inside Robolectric, then
 * inspects windows, dialogs, window attributes, content observers and permission requests after
 * each call. Toasts and loading views are found by searching the window manager's root views for a
 * given text. Modal and capture-screen answers are read from page.answers as strings of the form
 * callback id, code, then bracketed data. Permission flows finish by handing
 * onRequestPermissionsResult one result for every requested permission and then idling the main
 * looper so the queued answers run.
 */
package com.pi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pi.util.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class DialogScreenApiTest extends ApiTestBase {

    @Before
    public void setUp() {
        startGame();
    }

    /** The shown window whose views hold the text, or null. */
    private View window(String text) {
        // Walks every root view the shadow window manager holds and returns the first whose tree
        // has a TextView with exactly this text; contentEquals compares against the CharSequence
        // without converting it.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (has(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()))) {
                return view;
            }
        }
        // A null result means no shown window carries the text, which the tests use to prove that
        // a toast or loading view was removed.
        return null;
    }

    private static boolean has(View view, Predicate<View> test) {
        // True when findView locates any view in the tree that passes the test.
        return findView(view, test) != null;
    }

    @Test
    public void dialogShowsAndHidesToastAndLoading() {
        int id = page.init("Dialog");
        post("Dialog", id, "showToast", 0, "[\"Saved\",\"success\",\"\",0,true]");
        // With type success the toast's window must also contain a check mark TextView.
        assertTrue(has(window("Saved"), v -> v instanceof TextView && "\u2713".contentEquals(((TextView) v).getText())));
        post("Dialog", id, "hideToast", 0, "[]");
        // The first toast was given duration 0 and stays shown until hideToast removes it.
        assertNull(window("Saved"));

        post("Dialog", id, "showToast", 0, "[\"Brief\",\"none\",\"\",1500,false]");
        assertNotNull(window("Brief"));
        // Moves the looper clock 1600 ms, just past the 1500 ms given, so the timed hide runs
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(window("Brief"));

        post("Dialog", id, "showLoading", 0, "[\"Loading level\",true]");
        // A loading view is recognised by a ProgressBar in the same window as its text.
        assertTrue(has(window("Loading level"), v -> v instanceof ProgressBar));
        post("Dialog", id, "hideLoading", 0, "[]");
        assertNull(window("Loading level"));
    }

    @Test
    public void dialogModalAnswersWhichButtonWasPressed() {
        int id = page.init("Dialog");
        // Callback id 200; after the two texts and a flag come the negative button's text and
        // colour, then the positive button's.
        post("Dialog", id, "showModel", 200, "[\"Quit\",\"Leave the game?\",true,\"Stay\",\"#FF0000\",\"Leave\",\"#00FF00\"]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // A six-digit colour gets full alpha, so #00FF00 reads back as 0xFF00FF00.
        assertEquals(0xFF00FF00, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the answer for the pressed button be posted into page.answers.
        shadowOf(Looper.getMainLooper()).idle();

        // Empty button texts and colours fall back to defaults; the negative button must then read
        // the app's cancel string.
        post("Dialog", id, "showModel", 201, "[\"Quit\",\"Leave the game?\",true,\"\",\"\",\"\",\"\"]");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(game.getString(com.pi.util.R.string.s07_cancel),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both answers arrive in order: the positive button answers true and the negative button
        // answers false.
        assertEquals(Arrays.asList("200 0 [true]", "201 0 [false]"), page.answers);
    }

    @Test
    public void screenSetsBrightnessAndKeepOn() throws Exception {
        int id = page.init("Screen");
        // setBrightness answers with no value.
        assertNull(value(page.call("Screen", id, "setBrightness", "[0.5]")));
        // 0.5 is held in steps of 1/255: 0.5 × 255 = 127.5, kept as 127, so the window gets
        // 127/255.
        assertEquals(127 / 255f, game.getWindow().getAttributes().screenBrightness, 1e-6);
        // getBrightness returns the stored step, not the 0.5 that was requested.
        assertEquals(127 / 255.0, ((Number) value(page.call("Screen", id, "getBrightness", "[]"))).doubleValue(), 1e-6);

        page.call("Screen", id, "setKeepOn", "[true]");
        // The bit is read from the live window attributes, and false must clear it again.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.call("Screen", id, "setKeepOn", "[false]");
        assertFalse((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /** Answers the last permission request of the game screen with one result for all. */
    private void answerPermissionRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // One result per requested permission, all the same, so the array lengths match.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Calls the activity's result handler directly, as the system would after the user
        // chooses.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Answers are posted to the main looper, so it must idle before they can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureScreenWithoutStoragePermissionAnswersAfterTheUsersChoice() {
        ContentResolver resolver = game.getContentResolver();
        int id = page.init("Screen");
        // Without storage access, registering first asks for READ_EXTERNAL_STORAGE and gives no
        // answer yet.
        post("Screen", id, "registerCaptureScreen", 300, "[]");
        assertTrue(Arrays.asList(shadowOf(game).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertTrue("no answer before the user chose", page.answers.isEmpty());
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // Granting gives no answer either; the visible effect is one observer on external images.
        assertTrue(page.answers.isEmpty());
        assertEquals(1, shadowOf(resolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());

        // A second Screen instance with callback 301; denial must answer it once, with code -1.
        post("Screen", page.init("Screen"), "registerCaptureScreen", 301, "[]");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(1, page.answers.size());
        assertEquals(-1, code(page.answers.get(0)));
        assertTrue(page.answers.get(0).startsWith("301 "));
        // Still one observer, so the denied request registered nothing new.
        assertEquals(1, shadowOf(resolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void permissionDeniedWithoutRationaleCountsAsDeniedForever() {
        List<List<String>> denied = new ArrayList<>();
        // The STORAGE group covers both read and write external storage, as the expected lists
        // show.
        PermissionUtils.permission("STORAGE").callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                throw new AssertionError("granted");
            }

            @Override
            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                denied.add(permissionsDeniedForever);
                denied.add(permissionsDenied);
            }
        }).request();
        // Only READ gets a rationale; WRITE has none, so after denial WRITE alone counts as denied
        // forever, while both appear in the plain denied list.
        shadowOf(game.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)), denied);
    }

    @Test
    public void captureScreenWithStoragePermissionWatchesImagesUntilRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted up front, registering proceeds with no request and no
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int id = page.init("Screen");
        post("Screen", id, "registerCaptureScreen", 300, "[]");
        assertTrue(page.answers.isEmpty());
        ContentResolver resolver = game.getContentResolver();
        assertEquals(1, shadowOf(resolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        // Both the external and the internal image collections are watched.
        assertEquals(1, shadowOf(resolver).getContentObservers(MediaStore.Images.Media.INTERNAL_CONTENT_URI).size());
        post("Screen", id, "unRegisterCaptureScreen", 0, "[]");
        // Unregistering removes the external observer again.
        assertTrue(shadowOf(resolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }
}
