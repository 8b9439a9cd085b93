/*
 * Sets window flags and system UI visibility of a given activity for full-screen and immersive
 * layouts, sets its requested orientation, and reads the display size, status bar height and
 * cutout insets. The two layout modes overwrite each other: setImmersive clears the full-screen
 * window flag and replaces all visibility flags that setFullScreen set. getSafeArea reads the
 * current activity from AppUtil and needs its decor view attached, since root insets exist only
 * then.
 */
package com.pi.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Screen helpers: full screen and immersive modes, orientation, sizes and the safe area.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment.
     */
    public static void setFullScreen(Activity activity) {
        Window window = activity.getWindow();
        // The window flag hides the status bar. The visibility flags also hide the navigation bar
        // and lay content out as if both bars were absent, so the layout does not shift when a
        // swipe brings them back.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY shows the bars after a swipe as a translucent overlay that hides again
        // by itself, without clearing these flags.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Keeps the system bars visible but transparent, with the content drawn under them.
     *
     * @param statusBarOnly true: only under the status bar ("immersive"); false: under the
     *                      navigation bar too ("immersive_navigation")
     */
    public static void setImmersive(Activity activity, boolean statusBarOnly) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This flag is needed for setStatusBarColor to take effect. The transparent colour
        // together with LAYOUT_FULLSCREEN lets the content show through under the bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!statusBarOnly) {
            window.setNavigationBarColor(Color.TRANSPARENT);
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    public static void setOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * @param type 0: landscape following the sensor, 1: landscape ("landscape right"),
     *             2: reverse landscape ("landscape left")
     */
    public static void setOrientationLandscape(Activity activity, int type) {
        int orientation;
        switch (type) {
            case 1:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 2:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            // Any other type, not only 0, falls back to sensor landscape, so 5 behaves like 0.
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
        }
        activity.setRequestedOrientation(orientation);
    }

    /**
     * @return {width, height} of the whole display in pixels, system bars included
     */
    public static int[] getScreenWidthAndHeight() {
        WindowManager wm = (WindowManager) AppUtil.getApp().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize counts the areas of the system bars, unlike getSize.
        wm.getDefaultDisplay().getRealSize(point);
        return new int[]{point.x, point.y};
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        // Reads the system's own dimension resource; an id of 0 means the device does not define
        // it, which gives 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * @return {left, top, right, bottom} display cutout insets of the current activity's window,
     * all 0 when there is no cutout (or no activity, or before Android 9)
     */
    public static int[] getSafeArea() {
        int[] area = new int[4];
        Activity activity = AppUtil.getCurrentActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return area;
        }
        // getRootWindowInsets is null while the decor view is not attached, for example during
        // onCreate, and then all four values stay 0.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            area[0] = cutout.getSafeInsetLeft();
            area[1] = cutout.getSafeInsetTop();
            area[2] = cutout.getSafeInsetRight();
            area[3] = cutout.getSafeInsetBottom();
        }
        return area;
    }
}
