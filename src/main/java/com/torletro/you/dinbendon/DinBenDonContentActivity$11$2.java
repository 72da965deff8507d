/*
 * Runs on the UI thread after a comment is accepted. It updates the comment count label and
 * appends the new comment to the list.
 */
package com.torletro.you.dinbendon;

import com.torletro.U.R;
import com.torletro.you.bulletin.TopicCommentObj;

class DinBenDonContentActivity$11$2 implements Runnable {
    final DinBenDonContentActivity$11 callback;
    final TopicCommentObj comment;

    DinBenDonContentActivity$11$2(DinBenDonContentActivity$11 callback, TopicCommentObj comment) {
        this.callback = callback;
        this.comment = comment;
    }

    @Override
    public void run() {
        // The count is read from the topic, which the caller has already incremented before
        // posting this runnable.
        this.callback.activity.commentCountView.setText(this.callback.activity.getString(R.string.comment_D, new Object[]{Integer.valueOf(this.callback.activity.topic.getCommentCount())}));
        // Without an adapter, only the label changes.
        if (this.callback.activity.commentAdapter != null) {
            this.callback.activity.commentAdapter.addComment(this.comment);
            this.callback.activity.commentAdapter.notifyDataSetChanged();
            // Scrolls to the last row so the new comment is visible. For example, with 8 comments
            // now listed it selects position 7.
            this.callback.activity.commentListView.setSelection(this.callback.activity.commentAdapter.getCount() - 1);
        }

    }
}
