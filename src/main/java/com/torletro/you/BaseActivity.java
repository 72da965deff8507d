/*
 * Hands every screen's permission results to PermissionManager first.
 */
package com.torletro.you;

import android.app.Activity;

import com.torletro.you.utility.Permission.PermissionManager;

/** The base of the app's screens. */
public class BaseActivity extends Activity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The platform's handler runs only when PermissionManager returns false for the request
        // code.
        if (!PermissionManager.onRequestPermissionsResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
