package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (a sign-in service, not rebuilt).
 * Play services are reported missing unless a test's own call has signed an account in
 * (GoogleSignIn.setSignedInAccount).
 */
public class GooglePlayServicesUtil {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context) != null ? SUCCESS : SERVICE_MISSING;
    }
}
