/*
 * Supplies LoginHelper with Google sign-in's id token. Either attached button runs the shared
 * click handler, which reports that token or that sign-in is unavailable.
 */
package com.torletro.you.module.login;

import android.app.Activity;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;

/** Google sign-in of the sign-up screen (either of two buttons): the account is Google sign-in's id token. */
public class GoogleLoginHelper extends LoginHelper {
    public GoogleLoginHelper(Activity activity) {
        super(activity, "Google");
    }

    public void setSignInButton(SignInButton button) {
        button.setOnClickListener(loginClickListener);
    }

    public void setLoginButton(Button button) {
        button.setOnClickListener(loginClickListener);
    }

    @Override
    String fetchAccountToken() {
        // Reads the account Google sign-in last remembered, without starting a sign-in. Either no
        // account or an account without an id token gives null, which leads to the unavailable
        // error.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        return account == null ? null : account.getIdToken();
    }
}
