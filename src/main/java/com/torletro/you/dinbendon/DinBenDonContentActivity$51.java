/*
 * Background task that refetches the current topic through apiClient, keyed by the topic's b() and
 * a() values as strings, then on the UI thread replaces the activity's topic and its comments with
 * the result.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;

import com.torletro.you.database.TopicObj;

class DinBenDonContentActivity$51 extends AsyncTask {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$51(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] voids) {
        return loadTopic((Void[]) voids);
    }

    @Override
    protected void onPostExecute(Object topics) {
        applyTopic((TopicObj) topics);
    }

    protected TopicObj loadTopic(Void... voids) {
        return this.activity.apiClient != null ? this.activity.apiClient.a(String.valueOf(this.activity.topic.b()), String.valueOf(this.activity.topic.a()), true) : null;
    }

    protected void applyTopic(TopicObj tmpTopic) {
        // A null result, including the case where apiClient is null, keeps the old topic and
        // comments untouched.
        if (tmpTopic == null) {
            return;
        }
        this.activity.topic = tmpTopic;
        this.activity.setComments(this.activity.topic.k());
    }
}
