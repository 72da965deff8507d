/*
 * Loads a group's topics through GroupLoadTask, built with the polls screen's api and group, and
 * puts the result on that screen.
 */
package com.torletro.you.activity;

import com.torletro.you.database.TopicObj;
import com.torletro.you.dinbendon.GroupLoadTask;
import com.torletro.you.utility.DialogUtils;

import java.util.List;

/** GroupLoadTask for the polls list: the same load, shown on PollsListActivity. */
class LoadTopicsTask extends GroupLoadTask {
    private final PollsListActivity activity;

    LoadTopicsTask(PollsListActivity activity) {
        super(activity.api, activity.group);
        this.activity = activity;
    }

    /**
     * Stores the loaded topics on the activity and binds them to its list before it closes the
     * loading dialog and updates the empty state.
     */
    @Override
    protected void onPostExecute(List<TopicObj> topics) {
        activity.topics = topics;
        activity.adapter.setTopics(topics);
        activity.pollsList.setAdapter(activity.adapter);
        DialogUtils.dismissDialog(activity.loadingDialog);
        activity.updateEmptyState();
    }
}
