/*
 * Runnable that applies a comment deletion on the UI thread. It takes the comment count from
 * updatedTopic and removes the comment, by id, from the adapter.
 */
package com.torletro.you.dinbendon;

import com.torletro.U.R;
import com.torletro.you.database.TopicObj;

class DinBenDonContentActivity$44 implements Runnable {
    final String commentId;
    final TopicObj updatedTopic;
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$44(DinBenDonContentActivity activity, TopicObj updatedTopic, String commentId) {
        this.activity = activity;
        this.updatedTopic = updatedTopic;
        this.commentId = commentId;
    }

    @Override
    public void run() {
        // A null updatedTopic leaves the count as it is, but the comment is still removed.
        if (this.updatedTopic != null) {
            this.activity.topic.setCommentCount(this.updatedTopic.getCommentCount());
            this.activity.commentCountView.setText(this.activity.getString(R.string.comment_D, Integer.valueOf(this.updatedTopic.getCommentCount())));
        }
        if (this.activity.commentAdapter != null) {
            // The id arrives as a string and is parsed to a long here, so it must hold a valid
            // number.
            this.activity.commentAdapter.removeComment(Long.valueOf(this.commentId).longValue());
            this.activity.commentAdapter.notifyDataSetChanged();
        }
    }
}
