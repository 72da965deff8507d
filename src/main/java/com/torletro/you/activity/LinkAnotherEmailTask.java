/*
 * Unlinks the user's email on a network thread, then, back on the main thread, either resets the
 * stored email state and opens the email connect screen or shows a server error.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.os.AsyncTask;

import com.torletro.U.R;
import com.torletro.you.Globals;
import com.torletro.you.friends.UserInfo;
import com.torletro.you.utility.CLUtility;

class LinkAnotherEmailTask extends AsyncTask<Void, Void, Boolean> {
    final LinkAnotherEmailListener listener;
    final UserInfo userInfo;

    LinkAnotherEmailTask(LinkAnotherEmailListener listener, UserInfo userInfo) {
        this.listener = listener;
        this.userInfo = userInfo;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Pool threads are reused, so the thread keeps this name for later tasks as well.
        Thread.currentThread().setName("onLinkAnotherEmail AsyncTask");
        return listener.activity.friendService.unlinkEmail(userInfo);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Globals is set to an empty email and unverified state before EmailConnectActivity starts
        // with registerType 2, and the verification screen is then finished.
        if (result) {
            Globals.getInstance().setRegisterEmail("");
            Globals.getInstance().setEmailVerified(false);
            Intent i = new Intent(listener.activity, EmailConnectActivity.class);
            i.putExtra("registerType", 2);
            listener.activity.startActivity(i);
            listener.activity.finish();
        } else {
            CLUtility.showErrorMessage(listener.activity, listener.activity.getString(R.string.error_server_response));
        }
    }
}
