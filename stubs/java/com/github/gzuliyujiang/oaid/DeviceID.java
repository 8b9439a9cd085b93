/*
 * supportedOAID always returns true here, unlike the library, whose answer depends on the device's
 * vendor id service.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the OAID device-id library (not served): there is no vendor id service here, so the
 * id is a random UUID made once per install and kept in the library's preferences. It answers
 * before getOAID returns.
 */
public final class DeviceID {

    private DeviceID() {
    }

    public static boolean supportedOAID(Context context) {
        return true;
    }

    public static void getOAID(Context context, IGetter getter) {
        String id;
        try {
            SharedPreferences sp = context.getSharedPreferences("oaid_device_id", Context.MODE_PRIVATE);
            id = sp.getString("oaid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("oaid", id).commit();
            }
        } catch (Exception e) {
            getter.onOAIDGetError(e);
            return;
        }
        getter.onOAIDGetComplete(id);
    }
}
