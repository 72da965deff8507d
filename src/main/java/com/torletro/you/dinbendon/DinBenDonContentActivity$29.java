/*
 * Click handler that flips whether the open topic's notifications are muted. It shows a modal
 * loading dialog and sends the topic id to the server with the opposite of the current muted flag.
 * On a 200 reply it flips the local flag, saves the topic through the topic DAO and refreshes the
 * icon on the UI thread. Every reply path dismisses the dialog, but only when the activity is not
 * finishing and the dialog is still showing.
 */
package com.torletro.you.dinbendon;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.AppDataManager;
import com.torletro.you.Globals;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.RequestParam;

import java.util.ArrayList;
import java.util.List;

class DinBenDonContentActivity$29 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$29(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The dialog is stored on the activity so that the reply callback, which runs later, can
        // find it and dismiss it.
        this.activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.loading), true);
        List<RequestParam> paramList = new ArrayList();
        paramList.add(new RequestParam("token", Globals.getInstance().getToken()));
        paramList.add(new RequestParam("topicId", String.valueOf(this.activity.topic.getTopicId())));
        // The value sent is the inverse of the current flag. For example, with notificationMuted
        // false, isDisabled is sent as "true", and after a 200 reply the flag becomes true.
        paramList.add(new RequestParam("isDisabled", String.valueOf(!this.activity.topic.notificationMuted)));
        final DinBenDonContentActivity dinBenDonContentActivity = this.activity;
        // The callback is kept in the activity's notificationCallback field and also handed to
        // sendRequest below.
        this.activity.notificationCallback = new ApiCallback() {
            @Override
            public void onResponse(String group, String api, String statusCode, String result) {
                // A null status means no response came back, so only the dialog is dismissed and
                // the topic and icon stay unchanged.
                if (statusCode == null) {
                    Log.d(DinBenDonContentActivity.TAG, "Response is null");
                    if (!dinBenDonContentActivity.isFinishing() && dinBenDonContentActivity.progressDialog != null && dinBenDonContentActivity.progressDialog.isShowing()) {
                        dinBenDonContentActivity.progressDialog.dismiss();
                    }
                } else if (statusCode.equals("200")) {
                    // The flag is flipped only after a 200 reply, so a failed request never leaves
                    // the icon out of step with the server.
                    dinBenDonContentActivity.topic.notificationMuted = !dinBenDonContentActivity.topic.notificationMuted;
                    AppDataManager.topicDao().updateTopic(String.valueOf(dinBenDonContentActivity.topic.getTopicId()), dinBenDonContentActivity.topic);
                    // The icon and dialog are updated through runOnUiThread, so they are touched
                    // on the main thread whichever thread delivers the callback.
                    dinBenDonContentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dinBenDonContentActivity.updateNotificationIcon(dinBenDonContentActivity.topic.notificationMuted);
                            if (!dinBenDonContentActivity.isFinishing() && dinBenDonContentActivity.progressDialog != null && dinBenDonContentActivity.progressDialog.isShowing()) {
                                dinBenDonContentActivity.progressDialog.dismiss();
                            }
                        }
                    });
                } else {
                    Log.d(DinBenDonContentActivity.TAG, "statusCode=" + statusCode);
                    if (!dinBenDonContentActivity.isFinishing() && dinBenDonContentActivity.progressDialog != null && dinBenDonContentActivity.progressDialog.isShowing()) {
                        dinBenDonContentActivity.progressDialog.dismiss();
                    }
                }
            }
        };
        this.activity.apiClient.sendRequest("groupbulletin", "updateNotification", paramList, this.activity.notificationCallback);
    }
}
