/*
 * Resolves the app's external and internal data folders from the application context in AppUtil
 * and returns them as absolute path strings.
 */
package com.pi.util;

/**
 * Paths of the app's own data folders.
 */
public final class PathUtils {

    /**
     * The app's folder under external storage, "&lt;ext&gt;/Android/data/&lt;package&gt;".
     */
    public static String getExternalAppDataPath() {
        // getExternalFilesDir(null) is the "files" folder; its parent is the app's own folder that
        // holds it and its siblings.
        return AppUtil.getApp().getExternalFilesDir(null).getParentFile().getAbsolutePath();
    }

    /**
     * The app's internal data folder, "/data/data/&lt;package&gt;" on a device.
     */
    public static String getInternalAppDataPath() {
        return AppUtil.getApp().getApplicationInfo().dataDir;
    }
}
