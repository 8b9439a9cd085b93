/*
 * Turns a File into a Uri that another app can open. The scheme depends on the running Android
 * version, and the application context comes from AppUtil.
 */
package com.pi.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Uris for sharing files: from Android 7 a content Uri of the app's file provider
 * ("&lt;package&gt;.android7.pi_file_provider"), before that a file Uri.
 */
public final class FileProvider7 {

    public static Uri getUriByFile(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        }
        // This authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Context context = AppUtil.getApp();
        return FileProvider.getUriForFile(context, context.getPackageName() + ".android7.pi_file_provider", file);
    }
}
