/*
 * Handles the reply to posting a comment. Status 400 triggers the removed-or-closed alert. Status
 * 200 parses the returned comment, raises and saves the topic's comment count, stores the comment
 * as not pending, and hands it to the UI thread. Other statuses are only logged.
 */
package com.torletro.you.dinbendon;

import android.util.Log;

import com.torletro.you.AppDataManager;
import com.torletro.you.bulletin.TopicCommentObj;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.utility.MediaParser;

class DinBenDonContentActivity$11 implements ApiCallback {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$11(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String module, String function, String statusCode, String response) {
        if (statusCode == null) {
            Log.d(DinBenDonContentActivity.TAG, "Response is null");
        } else {
            if (statusCode.equals("400")) {
                this.activity.runOnUiThread(new DinBenDonContentActivity$11$1(this));
            } else if (statusCode.equals("200")) {
                TopicCommentObj comment = MediaParser.parseTopicComment(MediaParser.parseJson(response));
                // The count is raised and saved before the parse result is checked, so it changes
                // even when comment is null.
                this.activity.topic.commentCount++;
                AppDataManager.getTopicDao().updateTopic(String.valueOf(this.activity.topic.getTopicId()), this.activity.topic);
                if (comment != null) {
                    // The pending flag is cleared before insertion, so the stored copy is not
                    // flagged pending.
                    comment.setPending(false);
                    AppDataManager.getCommentDao().insertComment(comment, TopicCommentObj.getUpdateColumns());
                    this.activity.runOnUiThread(new DinBenDonContentActivity$11$2(this, comment));
                }
            } else {
                Log.d(DinBenDonContentActivity.TAG, "statusCode=" + statusCode);
            }

        }
    }
}
