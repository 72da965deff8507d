package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt): there is no
 * current token, so Facebook sign-in is unavailable, unless a test's own call sets one.
 */
public class AccessToken {
    private static volatile AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
