package com.torletro.you.module.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.torletro.you.friends.ApiClient;

/**
 * Google sign-in of the sign-up screen: either of its buttons asks Google sign-in for the
 * signed-in account, whose id token is the account token the app registers with its server.
 */
public class GoogleLoginHelper {
    private static final String TAG = "GoogleLoginHelper";
    static final String SOURCE = "Google";

    private final Activity activity;
    private ApiClient apiClient;
    private LoginListener loginListener;
    private String accountToken;
    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    public GoogleLoginHelper(Activity activity) {
        this.activity = activity;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setSignInButton(SignInButton button) {
        button.setOnClickListener(loginClickListener);
    }

    public void setLoginButton(Button button) {
        button.setOnClickListener(loginClickListener);
    }

    private void login() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            loginListener.onLoginError("Google sign-in is unavailable", SOURCE);
            return;
        }
        accountToken = account.getIdToken();
        loginListener.onUserLogin(accountToken, SOURCE);
    }

    /** Google sign-in answers at once here, so no result comes back through an activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[onActivityResult] request " + requestCode + " result " + resultCode);
    }

    public String getAccountToken() {
        return accountToken;
    }

    /** Forgets the account signed in with. */
    public void reset() {
        accountToken = null;
    }
}
