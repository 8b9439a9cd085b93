/*
 * Each instance is one request: permission() fixes the permission list, callback() sets the
 * receiver, and request() splits the list into granted and denied. A request that needs the system
 * dialog is parked in a static map under a fresh request code until onRequestPermissionsResult
 * takes it out, so the activity must forward its result with that same code. mGranted collects
 * grants from both phases, and answer() turns the final lists into one onGranted or onDenied call.
 */
package com.pi.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks and requests a permission group, e.g.
 * {@code PermissionUtils.permission("STORAGE").callback(cb).request()}.
 * <p>
 * When everything is granted, the callback gets onGranted at once. Otherwise the system request is
 * started on the current activity, and the callback answers when that activity hands the result
 * to {@link #onRequestPermissionsResult}.
 */
public final class PermissionUtils {

    /**
     * Keys are request codes handed out by sNextRequestCode. An entry lives from request() until
     * its result arrives, and stays if no result ever comes.
     */
    private static final Map<Integer, PermissionUtils> sPending = new ConcurrentHashMap<>();
    /**
     * Every request() that reaches the system takes the next code, so two pending requests never
     * share a key.
     */
    private static final AtomicInteger sNextRequestCode = new AtomicInteger(0x5001);

    private final String[] mPermissions;
    /**
     * Filled first by request() with permissions already held, then by the result handler with
     * newly granted ones.
     */
    private final List<String> mGranted = new ArrayList<>();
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
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                mGranted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        Activity activity = AppUtil.getCurrentActivity();
        // With nothing denied, answer gives onGranted. With no current activity the dialog cannot
        // be shown, so the denied list is answered at once. Example: WRITE granted, READ missing
        // and no activity gives onDenied([], [READ]).
        if (denied.isEmpty() || activity == null) {
            answer(new ArrayList<String>(), denied);
            return;
        }
        int requestCode = sNextRequestCode.getAndIncrement();
        // The request is stored before requestPermissions, so even an immediate result finds it.
        sPending.put(requestCode, this);
        activity.requestPermissions(denied.toArray(new String[0]), requestCode);
    }

    /**
     * Answers the request with this code from the result the activity got. A permission with no
     * result (a cancelled request) counts as denied; one denied while the system no longer shows
     * a rationale for it counts as denied for ever ("don't ask again").
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        // remove answers each code only once; codes this class never issued find nothing and are
        // ignored.
        PermissionUtils request = sPending.remove(requestCode);
        if (request == null) {
            return;
        }
        List<String> asked = Arrays.asList(permissions);
        List<String> deniedForever = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // The loop walks the request's own list rather than the result arrays, so permissions
        // granted before the dialog are never reported denied. Example: STORAGE with READ already
        // held and WRITE denied gives onDenied with [WRITE] only.
        for (String permission : request.mPermissions) {
            int i = asked.indexOf(permission);
            if (i >= 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                request.mGranted.add(permission);
            } else if (!request.mGranted.contains(permission)) {
                denied.add(permission);
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    deniedForever.add(permission);
                }
            }
        }
        request.answer(deniedForever, denied);
    }

    private void answer(List<String> deniedForever, List<String> denied) {
        if (mCallback == null) {
            return;
        }
        // A single denied permission means onDenied, even when others were granted; the granted
        // list is not passed on then.
        if (denied.isEmpty()) {
            mCallback.onGranted(mGranted);
        } else {
            mCallback.onDenied(deniedForever, denied);
        }
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }
}
