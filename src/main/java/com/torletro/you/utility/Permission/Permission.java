package com.torletro.you.utility.Permission;

import android.Manifest;

/** The runtime permissions the app asks for, each with the Android permissions it stands for. */
public enum Permission {
    SMS(Manifest.permission.RECEIVE_SMS),
    PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
    MICROPHONE(Manifest.permission.RECORD_AUDIO);

    /**
     * hasPermission is true only when every entry here is granted.
     */
    final String[] permissions;

    Permission(String... permissions) {
        this.permissions = permissions;
    }
}
