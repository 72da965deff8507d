/*
 * Checks runtime permissions and asks for missing ones, pairing each request with its callback
 * through a request code. When every Android permission of the group is already granted,
 * requestPermission calls onGranted at once. Otherwise it stores the callback under a new code and
 * asks the system. The screens then pass the answer to onRequestPermissionsResult, which takes the
 * callback out and calls either onGranted or onDenied. The pending map and the code counter are
 * static, so every activity shares them, and both are guarded by locking on the map.
 */
package com.torletro.you.utility.Permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Checks and asks for runtime permissions. The screens (BaseActivity, BaseFragmentActivity) hand
 * the answers on to onRequestPermissionsResult, which tells the waiting callback.
 */
public class PermissionManager {
    private static final int FIRST_REQUEST_CODE = 0x7100;
    /**
     * Callbacks waiting for an answer, keyed by request code; an entry lives from its request
     * until its answer arrives.
     */
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int nextRequestCode = FIRST_REQUEST_CODE;

    public static boolean hasPermission(Permission permission, Context context) {
        for (String p : permission.permissions) {
            // One permission of the group that is not granted is enough for false; only when all
            // of them pass does the method reach true.
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Permission permission, PermissionCallback callback, Activity activity) {
        if (hasPermission(permission, activity)) {
            callback.onGranted();
            return;
        }
        int requestCode;
        synchronized (pending) {
            // Every request takes the next code, so two requests in flight never share a callback
            // slot.
            requestCode = nextRequestCode++;
            pending.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, permission.permissions, requestCode);
    }

    /** True when the answer was for a request of this class. */
    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PermissionCallback callback;
        synchronized (pending) {
            callback = pending.get(requestCode);
            // The entry is removed before calling back, so a second answer with the same code
            // finds nothing and returns false.
            pending.remove(requestCode);
        }
        if (callback == null) {
            return false;
        }
        // An empty result array, which Android delivers for a cancelled request, counts as denied;
        // otherwise every entry must be PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
        return true;
    }
}
