/*
 * Click handler that reports the open topic to the group admin. It shows a loading dialog, sends
 * the token and topic id, and in the reply dismisses the dialog. It then always posts a
 * DinBenDonContentActivity$36 runnable to the UI thread, telling it whether the report went
 * through.
 */
package com.torletro.you.dinbendon;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;

import com.torletro.U.R;
import com.torletro.you.Globals;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.RequestParam;

import java.util.ArrayList;
import java.util.List;

class DinBenDonContentActivity$35 implements View.OnClickListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$35(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.loading), true);
        List<RequestParam> paramList = new ArrayList();
        paramList.add(new RequestParam("token", Globals.getInstance().getToken()));
        paramList.add(new RequestParam("topicId", String.valueOf(this.activity.topic.getTopicId())));
        final DinBenDonContentActivity dinBenDonContentActivity = this.activity;
        this.activity.topicCallback = new ApiCallback() {
            @Override
            public void onResponse(String group, String api, String statusCode, String result) {
                // The flag starts as failure and becomes true only on a 200 status.
                boolean reported = false;
                // A null status and any non-200 status are handled alike, as failure.
                if (statusCode == null || !statusCode.equals("200")) {
                    String tag = DinBenDonContentActivity.TAG;
                    StringBuilder logBuilder = new StringBuilder().append("statusCode=");
                    if (statusCode == null) {
                        // The null status is replaced with the text "null" only so that the log
                        // line reads cleanly. The value is not used after this.
                        statusCode = "null";
                    }
                    Log.d(tag, logBuilder.append(statusCode).toString());
                    if (!dinBenDonContentActivity.isFinishing() && dinBenDonContentActivity.progressDialog != null && dinBenDonContentActivity.progressDialog.isShowing()) {
                        dinBenDonContentActivity.progressDialog.dismiss();
                    }
                } else {
                    if (!dinBenDonContentActivity.isFinishing() && dinBenDonContentActivity.progressDialog != null && dinBenDonContentActivity.progressDialog.isShowing()) {
                        dinBenDonContentActivity.progressDialog.dismiss();
                    }
                    reported = true;
                }
                // The runnable is posted on both success and failure, so the user always sees a
                // result message.
                dinBenDonContentActivity.runOnUiThread(new DinBenDonContentActivity$36(dinBenDonContentActivity, reported));
            }
        };
        this.activity.apiClient.sendRequest("groupbulletin", "reportToAdmin", paramList, this.activity.topicCallback);
    }
}
