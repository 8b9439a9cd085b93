/*
 * Wraps file operations for callers that receive a PiCallback result: code 0 on success, 2 on
 * failure, with empty-string data. Most methods pass the caller's path straight to FileUtils or
 * FileIOUtils. Only mkdir limits its path to the data folder under the external app data path.
 * Most methods do nothing at all when cb is null; mkdir and readLz4File do their work anyway.
 */
package com.pi.api.base;

import android.app.Activity;
import android.content.Context;

import com.pi.other.UpdateUtils;
import com.pi.util.AppUtil;
import com.pi.util.FileIOUtils;
import com.pi.util.FileUtils;
import com.pi.util.PathUtils;
import com.pi.util.PiCallback;
import com.pi.util.PiResult;
import com.pi.webview.AndroidWebView;

import java.io.IOException;
import java.io.InputStream;

public class Download {


    /**
     * Captured once when the class loads and used by copyFile to reach assets.
     */
    private static Context context = AppUtil.getApp();
    Activity activity = AppUtil.getCurrentActivity();
    /**
     * A new AndroidWebView is built on whichever activity is current when this instance is
     * constructed.
     */
    AndroidWebView androidWebView = new AndroidWebView(activity);

    /**
     * The caller receives an open asset stream and must close it. A missing asset makes open throw
     * IOException to the caller. A null cb or a null filePath ends the call without opening
     * anything.
     */
    public void readFile(final PiCallback<InputStream> cb, String filePath) throws IOException {
        if (cb != null) {
            if (filePath != null) {
                InputStream fromAssets = AppUtil.getApp().getAssets().open(filePath);

                String s = FileIOUtils.readFile2String(filePath);
                cb.on(new PiResult<>(0, null, fromAssets));
            }
        }
    }

    /**
     * Reads the whole file, decompresses it with UpdateUtils.decodeDecompress and always reports
     * code 0. cb is not null-checked here.
     */
    public void readLz4File(final PiCallback<byte[]> cb, String filePath) {
        byte[] bytes = FileIOUtils.readFile2BytesByChannel(filePath);
        byte[] uncompressBuf = UpdateUtils.decodeDecompress(bytes);
        cb.on(new PiResult<>(0, null, uncompressBuf));
    }

    /**
     * The whole stream is written to filePath. A null cb skips the write entirely.
     */
    public void writeFile(final PiCallback<String> cb, String filePath, InputStream byteData) {
        if (cb != null) {
            final Boolean success = FileIOUtils.writeFileFromIS(filePath, byteData);
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    /**
     * The rename is attempted only when cb is non-null.
     */
    public void rename(final PiCallback<String> cb, String oldPath, String newPath) {
        if (cb != null) {
            final Boolean success = FileUtils.rename(oldPath, newPath);
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    /**
     * Resolves filePath under the data folder with the same canonical-prefix check as Asset. A
     * path that escapes the folder, or fails to canonicalize, returns without invoking cb. mkdirs
     * returns false when the folder already exists, so that case reports code 2.
     */
    public void mkdir(final PiCallback<String> cb, String filePath) {

        java.io.File f = new java.io.File(PathUtils.getExternalAppDataPath());
        java.io.File destFile = new java.io.File(f + "/data/" + filePath);
        try {
            String base = new java.io.File(f + "/data").getCanonicalPath();
            if (!destFile.getCanonicalPath().startsWith(base + java.io.File.separator)) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        final Boolean success = destFile.mkdirs();
        if (cb != null) {
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    public void readdir(final PiCallback<String> cb, String path) {
        FileUtils.getFileByPath(path);

    }

    /**
     * The short-circuit means FileUtils.copy runs only when the asset copy returns false.
     */
    public void copyFile(final PiCallback<String> cb, String srcPath, String destPath) {
        // srcPath is an asset, else a file.
        final Boolean success = FileUtils.copyFileFromAssets(context, srcPath, destPath)
                || FileUtils.copy(srcPath, destPath);
        if (cb != null) {
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    /**
     * The delete runs only when cb is non-null. rmdir calls the same FileUtils.delete.
     */
    public void unlink(final PiCallback<String> cb, String filePath) {
        if (cb != null) {
            final Boolean success = FileUtils.delete(filePath);
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    public void rmdir(final PiCallback<String> cb, String DirPath) {
        if (cb != null) {
            final Boolean success = FileUtils.delete(DirPath);
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    /**
     * Reports existence alone, as code 0 or 2, with no file details.
     */
    public void access(final PiCallback<String> cb, String filePath) {
        if (cb != null) {
            final Boolean success = FileUtils.isFileExists(filePath);
            if (success) {
                cb.on(new PiResult<>(0, null, ""));
            } else {
                cb.on(new PiResult<>(2, null, ""));
            }
        }
    }

    public void stat(final PiCallback<String> cb, String filePath) {
    }
}
