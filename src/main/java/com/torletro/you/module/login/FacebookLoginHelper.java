package com.torletro.you.module.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.widgetpool.LoginButtonProxy;

/**
 * Facebook sign-in of the sign-up screen: its button asks the Facebook SDK for the current
 * account, whose token is the account token the app registers with its server.
 */
public class FacebookLoginHelper {
    private static final String TAG = "FacebookLoginHelper";
    static final String SOURCE = "Facebook";

    private final Activity activity;
    private ApiClient apiClient;
    private LoginListener loginListener;
    private String accountToken;

    public FacebookLoginHelper(Activity activity) {
        this.activity = activity;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setLoginButton(LoginButtonProxy button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            Log.d(TAG, "[login] no Facebook account on " + activity.getClass().getSimpleName());
            loginListener.onLoginError("Facebook sign-in is unavailable", SOURCE);
            return;
        }
        accountToken = token.getToken();
        loginListener.onUserLogin(accountToken, SOURCE);
    }

    /** The SDK answers sign-in at once here, so no result comes back through an activity. */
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
