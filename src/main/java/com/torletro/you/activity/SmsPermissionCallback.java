package com.torletro.you.activity;

import com.torletro.you.utility.Permission.PermissionCallback;

/** The SMS permission's answer: either way the code page opens; without it the code is typed in. */
class SmsPermissionCallback implements PermissionCallback {
    final RegistrationPhoneActivity activity;

    SmsPermissionCallback(RegistrationPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGranted() {
        // Granted or denied, the code page opens the same way.
        activity.goToVerificationCode.performClick();
    }

    @Override
    public void onDenied() {
        // Without the permission the code is typed in by hand.
        activity.goToVerificationCode.performClick();
    }
}
