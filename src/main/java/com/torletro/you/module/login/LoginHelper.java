package com.torletro.you.module.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.torletro.you.friends.ApiClient;

/**
 * What the Facebook and Google sign-in helpers share: a click on their button asks the sign-in
 * service for the signed-in account, whose token is the account token the app registers with its
 * server; the listener hears the account, or that sign-in is unavailable.
 */
public abstract class LoginHelper {
    private final String source;
    final Activity activity;
    private ApiClient apiClient;
    private LoginListener loginListener;
    private String accountToken;
    /**
     * One listener is shared by every button a subclass binds, so each click runs login() the same
     * way.
     */
    final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    LoginHelper(Activity activity, String source) {
        this.activity = activity;
        this.source = source;
    }

    /** The signed-in account's token, or null when the service has none. */
    abstract String fetchAccountToken();

    /**
     * setLoginListener must be called before the first click, since both outcomes go to
     * loginListener.
     */
    private void login() {
        String token = fetchAccountToken();
        // A missing token reports an error and leaves any earlier accountToken in place.
        if (token == null) {
            loginListener.onLoginError(source + " sign-in is unavailable", source);
            return;
        }
        // Kept for getAccountToken until reset() clears it.
        accountToken = token;
        loginListener.onUserLogin(accountToken, source);
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    /** The service answers sign-in at once here, so no result comes back through an activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(source + "LoginHelper", "[onActivityResult] request " + requestCode + " result " + resultCode);
    }

    public String getAccountToken() {
        return accountToken;
    }

    /** Forgets the account signed in with. */
    public void reset() {
        accountToken = null;
    }
}
