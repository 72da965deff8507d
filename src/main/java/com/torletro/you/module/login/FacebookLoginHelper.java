package com.torletro.you.module.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.torletro.you.widgetpool.LoginButtonProxy;

/** Facebook sign-in of the sign-up screen: the account is the Facebook SDK's current access token. */
public class FacebookLoginHelper extends LoginHelper {
    public FacebookLoginHelper(Activity activity) {
        super(activity, "Facebook");
    }

    public void setLoginButton(LoginButtonProxy button) {
        button.setOnClickListener(loginClickListener);
    }

    @Override
    String fetchAccountToken() {
        // No one signed in to Facebook gives no token, which login() reports as sign-in
        // unavailable.
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }
}
