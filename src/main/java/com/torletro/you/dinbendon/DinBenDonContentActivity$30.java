/*
 * Click handler that toggles whether the open topic is closed for comments. It computes the
 * requested state, sends it with the token and topic id, and shows a loading dialog meanwhile. On
 * a 200 reply it stores that state on the topic, saves the topic through the topic DAO, and then,
 * on the UI thread, updates the close icon, the comment input and the adapter's comment flag. A
 * null or non-200 reply only dismisses the dialog.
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

class DinBenDonContentActivity$30 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$30(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The dialog is stored on the activity so that the later callback can dismiss it.
        this.activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.loading), true);
        List<RequestParam> paramList = new ArrayList();
        paramList.add(new RequestParam("token", Globals.getInstance().getToken()));
        paramList.add(new RequestParam("topicId", String.valueOf(this.activity.topic.getTopicId())));
        // The requested state is captured once, before the request is sent. The success path
        // therefore assigns this exact value instead of toggling again. For example, if closed is
        // false, "true" is sent and a 200 reply sets closed to true.
        final boolean closed = !this.activity.topic.closed;
        paramList.add(new RequestParam("isClosed", String.valueOf(closed)));
        final DinBenDonContentActivity dinBenDonContentActivity = this.activity;
        this.activity.closeCallback = new ApiCallback() {
            @Override
            public void onResponse(String group, String api, String statusCode, String result) {
                // A null status means no response arrived; nothing is saved or redrawn.
                if (statusCode == null) {
                    Log.d(DinBenDonContentActivity.TAG, "Response is null");
                    if (!dinBenDonContentActivity.isFinishing() && dinBenDonContentActivity.progressDialog != null && dinBenDonContentActivity.progressDialog.isShowing()) {
                        dinBenDonContentActivity.progressDialog.dismiss();
                    }
                } else if (statusCode.equals("200")) {
                    // Set to the state asked for, only on success (the server's pushed topic may
                    // already hold it). Failures leave the topic, icon, label and comment input as
                    // they were.
                    dinBenDonContentActivity.topic.closed = closed;
                    AppDataManager.topicDao().updateTopic(String.valueOf(dinBenDonContentActivity.topic.getTopicId()), dinBenDonContentActivity.topic);
                    // The DAO write runs on the callback's own thread, and only the view changes
                    // are posted to the main thread.
                    dinBenDonContentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // These UI updates all read the flag already set, so it must be set
                            // before this runnable runs.
                            dinBenDonContentActivity.updateCloseIcon(dinBenDonContentActivity.topic.closed);
                            if (!dinBenDonContentActivity.isFinishing() && dinBenDonContentActivity.progressDialog != null && dinBenDonContentActivity.progressDialog.isShowing()) {
                                dinBenDonContentActivity.progressDialog.dismiss();
                            }
                            dinBenDonContentActivity.setInputClosed(dinBenDonContentActivity.topic.closed);
                            // Comments are enabled exactly when the topic is open, so the adapter
                            // receives the negation of closed.
                            dinBenDonContentActivity.commentAdapter.setCommentEnabled(!dinBenDonContentActivity.topic.closed);
                            // The list is redrawn so that the rows already shown pick up the new
                            // enabled state.
                            dinBenDonContentActivity.commentAdapter.notifyDataSetChanged();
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
        this.activity.apiClient.sendRequest("groupbulletin", "closeTopic", paramList, this.activity.closeCallback);
    }
}
