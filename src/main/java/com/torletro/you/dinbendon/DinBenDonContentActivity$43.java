/*
 * Runnable that applies an edited comment on the UI thread. It updates the stored comment count
 * and its label, then replaces the comment in the adapter and redraws the list.
 */
package com.torletro.you.dinbendon;

import com.torletro.U.R;
import com.torletro.you.bulletin.TopicCommentObj;
import com.torletro.you.database.TopicObj;

class DinBenDonContentActivity$43 implements Runnable {
    final TopicCommentObj comment;
    final TopicObj updatedTopic;
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$43(DinBenDonContentActivity activity, TopicObj updatedTopic, TopicCommentObj comment) {
        this.activity = activity;
        this.updatedTopic = updatedTopic;
        this.comment = comment;
    }

    @Override
    public void run() {
        // A null updatedTopic skips the count update, but the comment is still replaced.
        if (this.updatedTopic != null) {
            this.activity.topic.setCommentCount(this.updatedTopic.getCommentCount());
            // The label comes from the comment_D format string filled with the new count.
            this.activity.commentCountView.setText(this.activity.getString(R.string.comment_D, Integer.valueOf(this.updatedTopic.getCommentCount())));
        }
        if (this.activity.commentAdapter != null) {
            this.activity.commentAdapter.updateComment(this.comment);
            this.activity.commentAdapter.notifyDataSetChanged();
        }
    }
}
