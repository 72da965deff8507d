package com.google.android.gms.auth.api.signin;

import android.content.Context;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt): no account is signed in unless a
 * test's own call sets one.
 */
public class GoogleSignIn {
    private static volatile GoogleSignInAccount account;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /** Stand-in only: what a test calls to have an account signed in (null signs it out). */
    public static void setSignedInAccount(GoogleSignInAccount signedIn) {
        account = signedIn;
    }
}
