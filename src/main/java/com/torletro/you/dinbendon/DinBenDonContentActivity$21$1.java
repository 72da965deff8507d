/*
 * Background task that reads all stored comments for the current topic from the comment DAO off
 * the UI thread. It then hands the list to the activity's setComments on the UI thread.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;

import com.torletro.you.AppDataManager;
import com.torletro.you.bulletin.TopicCommentObj;

import java.util.List;

class DinBenDonContentActivity$21$1 extends AsyncTask {
    final DinBenDonContentActivity$21 parent;

    DinBenDonContentActivity$21$1(DinBenDonContentActivity$21 parent) {
        super();
        this.parent = parent;
    }

    protected List<TopicCommentObj> loadComments(Void... params) {
        // The topic id is read when the task runs, not when the task is created.
        return AppDataManager.getCommentDao().getComments(this.parent.activity.topic.getTopicId());
    }

    protected void showComments(List<TopicCommentObj> comments) {
        this.parent.activity.setComments(comments);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.loadComments((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.showComments((List)result);
    }
}
