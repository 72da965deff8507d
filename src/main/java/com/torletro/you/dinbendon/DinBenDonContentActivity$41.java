/*
 * Runnable that adds a single comment to the list adapter, meant to be posted to the UI thread.
 */
package com.torletro.you.dinbendon;

import com.torletro.you.bulletin.TopicCommentObj;

class DinBenDonContentActivity$41 implements Runnable {
    final TopicCommentObj comment;
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$41(DinBenDonContentActivity activity, TopicCommentObj comment) {
        this.activity = activity;
        this.comment = comment;
    }

    @Override
    public void run() {
        // If the adapter does not exist yet, the comment is dropped.
        if (this.activity.commentAdapter != null) {
            this.activity.commentAdapter.addComment(this.comment);
        }
    }
}
