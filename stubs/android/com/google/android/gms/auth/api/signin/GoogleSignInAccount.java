package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's account: the token the app hands to its server. */
public class GoogleSignInAccount {
    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
