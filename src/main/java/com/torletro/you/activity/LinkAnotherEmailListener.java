/*
 * Starts unlinking the current email on a background thread when the user chooses to link a
 * different one.
 */
package com.torletro.you.activity;

import android.view.View;

import com.torletro.you.friends.UserInfo;
import com.torletro.you.utility.CLUtility;

class LinkAnotherEmailListener implements View.OnClickListener {
    final VerificationCodeActivity activity;

    LinkAnotherEmailListener(VerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UserInfo userInfo = CLUtility.getUserInfo(activity);
        // Runs on the activity's shared network pool rather than the default AsyncTask executor.
        new LinkAnotherEmailTask(this, userInfo).executeOnExecutor(VerificationCodeActivity.networkExecutor);
    }
}
