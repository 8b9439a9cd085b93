package com.pi.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests a permission group, e.g.
 * {@code PermissionUtils.permission("STORAGE").callback(cb).request()}.
 * <p>
 * The answer is given at once from checkSelfPermission: when something is missing, the system
 * request is started on the current activity and the callback gets onDenied (the user's choice
 * counts from the next call on). The permanently denied list is always empty, since it cannot be
 * told without the activity's result.
 */
public final class PermissionUtils {

    private static final int REQUEST_CODE = 0x5001;

    private final String[] mPermissions;
    private FullCallback mCallback;

    private PermissionUtils(String[] permissions) {
        mPermissions = permissions;
    }

    /**
     * @param group "STORAGE" (read and write external storage), or else one permission name
     */
    public static PermissionUtils permission(String group) {
        if ("STORAGE".equals(group)) {
            return new PermissionUtils(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
        return new PermissionUtils(new String[]{group});
    }

    public PermissionUtils callback(FullCallback callback) {
        mCallback = callback;
        return this;
    }

    public void request() {
        Context context = AppUtil.getApp();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (mCallback != null) {
                mCallback.onGranted(granted);
            }
            return;
        }
        Activity activity = AppUtil.getCurrentActivity();
        if (activity != null) {
            activity.requestPermissions(denied.toArray(new String[0]), REQUEST_CODE);
        }
        if (mCallback != null) {
            mCallback.onDenied(new ArrayList<String>(), denied);
        }
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }
}
