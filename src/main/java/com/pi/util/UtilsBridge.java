/*
 * Converts between a window's brightness fraction and a 0..255 scale, falling back to the system
 * setting when the window sets none, and passes the file check on to FileUtils.
 */
package com.pi.util;

import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

/**
 * Window brightness and a file check shared by the util classes.
 */
public final class UtilsBridge {

    public static boolean isFileExists(File file) {
        return FileUtils.isFileExists(file);
    }

    /**
     * Sets the window's own brightness; brightness runs 0..255.
     */
    public static void setWindowBrightness(Window window, int brightness) {
        WindowManager.LayoutParams lp = window.getAttributes();
        // Dividing by 255f keeps the result a float: 128 becomes about 0.502, where integer
        // division would give 0.
        lp.screenBrightness = brightness / 255f;
        window.setAttributes(lp);
    }

    /**
     * The window's brightness in 0..255; when the window sets none, the system's, or 0 when that
     * is unknown too.
     */
    public static int getWindowBrightness(Window window) {
        float brightness = window.getAttributes().screenBrightness;
        // A negative value, such as the platform's BRIGHTNESS_OVERRIDE_NONE of -1, means the
        // window leaves brightness to the system.
        if (brightness < 0) {
            try {
                return Settings.System.getInt(AppUtil.getApp().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                return 0;
            }
        }
        // Rounds rather than truncates: 0.502 × 255 = 128.01 gives 128.
        return Math.round(brightness * 255);
    }
}
