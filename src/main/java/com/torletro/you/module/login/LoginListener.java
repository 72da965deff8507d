package com.torletro.you.module.login;

import com.torletro.you.friends.UserInfo;

/** What a sign-in helper (FacebookLoginHelper, GoogleLoginHelper) tells its screen; source is "Facebook" or "Google". */
public interface LoginListener {
    void onFetchMeFinished(UserInfo info);

    /**
     * id is the account token fetched from the sign-in service, not a user id.
     */
    void onUserLogin(String id, String source);

    void onUserCancelLogin(String source);

    void onLoginError(String errMsg, String source);
}
