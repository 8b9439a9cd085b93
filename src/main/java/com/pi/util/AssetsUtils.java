/*
 * Opens an asset through the app context from AppUtil and reads it whole with FileIOUtils.readAll.
 * Both public readers share readBytes. A missing or unreadable asset is therefore logged at debug
 * level and turned into null for either reader.
 */
package com.pi.util;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files from the app's assets; answers null when the asset is missing.
 */
public final class AssetsUtils {

    private static byte[] readBytes(String name) {
        // try-with-resources closes the asset stream even when readAll throws.
        try (InputStream is = AppUtil.getApp().getAssets().open(name)) {
            return FileIOUtils.readAll(is);
        } catch (IOException e) {
            LogUtils.d("read asset [" + name + "] err: " + e.getMessage());
            return null;
        }
    }

    /**
     * The asset's content as UTF-8 text.
     */
    public static String getStringContent(String name) {
        byte[] bytes = readBytes(name);
        // Null passes straight through, so callers must check for null rather than for empty text.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The asset's content in Base64 (Base64.DEFAULT, as File.getBase64FromLocalFile uses).
     */
    public static String getBase64(String name) {
        byte[] bytes = readBytes(name);
        // Base64.DEFAULT wraps lines every 76 characters and ends with a newline; NO_WRAP would
        // give one unbroken line.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
