/*
 * Reply handler for the delete-topic request. On a 200 status it removes the topic from the topic
 * DAO, dismisses the loading dialog and finishes the activity on the UI thread. A null or other
 * status only logs and dismisses the dialog, leaving the topic and the screen in place.
 */
package com.torletro.you.dinbendon;

import android.util.Log;

import com.torletro.you.AppDataManager;
import com.torletro.you.friends.ApiCallback;

class DinBenDonContentActivity$33 implements ApiCallback {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$33(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String group, String api, String statusCode, String result) {
        if (statusCode == null) {
            Log.d(DinBenDonContentActivity.TAG, "Response is null");
            if (!this.activity.isFinishing() && this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }
        } else if (statusCode.equals("200")) {
            // The local row is deleted before the UI work is posted, so the store no longer holds
            // the topic when the screen closes.
            AppDataManager.topicDao().deleteTopic(String.valueOf(this.activity.topic.getTopicId()));
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DinBenDonContentActivity dinBenDonActivity = DinBenDonContentActivity$33.this.activity;
                    if (!dinBenDonActivity.isFinishing() && dinBenDonActivity.progressDialog != null && dinBenDonActivity.progressDialog.isShowing()) {
                        dinBenDonActivity.progressDialog.dismiss();
                    }
                    // finish runs after the dialog is dismissed, so the dialog is not left
                    // attached to a closing activity.
                    dinBenDonActivity.finish();
                }
            });
        } else {
            Log.d(DinBenDonContentActivity.TAG, "statusCode=" + statusCode);
            if (!this.activity.isFinishing() && this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }
        }
    }
}
