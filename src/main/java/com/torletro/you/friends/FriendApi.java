package com.torletro.you.friends;

import android.app.Activity;

/** The name some screens give ApiClient. */
public class FriendApi extends ApiClient {
    public FriendApi() {
    }

    public FriendApi(Activity activity) {
        super(activity);
    }

    /**
     * Calls already made finish and answer. After that, this client takes no more asynchronous
     * calls.
     */
    public void release() {
        shutdown();
    }
}
