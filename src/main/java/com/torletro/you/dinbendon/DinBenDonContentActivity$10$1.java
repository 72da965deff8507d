/*
 * Handles the server reply to a like toggle. It closes the loading dialog. On status 200 it reads
 * likeCount and isLike from the JSON body, stores both on the activity's topic, persists only
 * those two fields through the topic DAO, and then posts a UI refresh.
 */
package com.torletro.you.dinbendon;

import android.util.Log;

import com.torletro.you.AppDataManager;
import com.torletro.you.friends.ApiCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DinBenDonContentActivity$10$1 implements ApiCallback {
    final DinBenDonContentActivity$10 listener;

    DinBenDonContentActivity$10$1(DinBenDonContentActivity$10 listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(String module, String function, String statusCode, String response) {
        // The dialog is dismissed for every status, including null, but only while the activity is
        // alive and the dialog is showing.
        if (!this.listener.activity.isFinishing() && this.listener.activity.progressDialog != null && this.listener.activity.progressDialog.isShowing()) {
            this.listener.activity.progressDialog.dismiss();
        }

        // A null status code means there was no response, so nothing is changed.
        if (statusCode == null) {
            Log.d(DinBenDonContentActivity.TAG, "Response is null");
        } else {
            if (statusCode.equals("200")) {
                try {
                    JSONObject json = new JSONObject(response);
                    List<String> changedFields = new ArrayList<>();
                    int likeCount = json.getInt("likeCount");
                    this.listener.activity.topic.setLikeCount(likeCount);
                    changedFields.add("LikeCount");
                    boolean liked = json.getBoolean("isLike");
                    this.listener.activity.topic.setLiked(liked);
                    changedFields.add("isLiked");
                    // Only the fields named in changedFields are passed for update. For example, a
                    // reply of likeCount 5 and isLike true passes those two fields.
                    AppDataManager.getTopicDao().updateTopicFields(this.listener.activity.topic.getTopicId(), this.listener.activity.topic, changedFields);
                    // The view update goes through runOnUiThread, so it runs on the UI thread
                    // whatever thread delivers this result.
                    this.listener.activity.runOnUiThread(new DinBenDonContentActivity$10$1$1(this));
                } catch (JSONException e) {
                    Log.d(DinBenDonContentActivity.TAG, Log.getStackTraceString(e));
                }
            } else {
                Log.d(DinBenDonContentActivity.TAG, "statusCode=" + statusCode);
            }

        }
    }
}
