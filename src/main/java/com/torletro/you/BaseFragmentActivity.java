/*
 * Routes permission results the same way as BaseActivity, for screens built on the support
 * FragmentActivity.
 */
package com.torletro.you;

import android.support.v4.app.FragmentActivity;

import com.torletro.you.utility.Permission.PermissionManager;

/** The base of the app's screens that host support fragments. */
public class BaseFragmentActivity extends FragmentActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Falling through to super when PermissionManager returns false lets FragmentActivity pass
        // the result on to its fragments.
        if (!PermissionManager.onRequestPermissionsResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
