package com.torletro.you.utility.Permission;

/** The answer to PermissionManager.requestPermission. */
public interface PermissionCallback {
    /**
     * Also called at once, on the caller's thread, when the permission is already held.
     */
    void onGranted();

    void onDenied();
}
