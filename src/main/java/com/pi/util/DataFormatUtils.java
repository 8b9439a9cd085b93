/*
 * Divides by 1024 until the value is under 1024 or the last unit is reached. The value is
 * formatted with two decimals under Locale.US, so the separator is always a dot whatever the
 * device locale.
 */
package com.pi.util;

import java.util.Locale;

/**
 * Human readable text for byte counts.
 */
public final class DataFormatUtils {
    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
     */
    public static String getFormatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        double value = size / 1024.0;
        int unit = 0;
        // Capped at TB. For 2^50 bytes, value goes 2^40 KB, 2^30 MB, 2^20 GB, then 1024 TB, and
        // the loop stops there, giving "1024.00TB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }
}
