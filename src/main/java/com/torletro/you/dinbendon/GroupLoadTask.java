/*
 * Makes one listTopic call off the main thread and parses each result into a TopicObj for the
 * group. Only poll-type topics are stored and kept, and the list goes to the activity on the main
 * thread. A non-200 status or unreadable JSON does not raise an error. Instead the topics gathered
 * so far are passed on, so the display step treats a failure like an empty or short result.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.you.AppDataManager;
import com.torletro.you.Globals;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.utility.DialogUtils;
import com.torletro.you.utility.MediaParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a group's orders and polls from the server (groupbulletin.listTopic, newest first) and
 * stores them; then the list screen shows them: its topics become the rows, in their order, the
 * adapter is set, the loading dialog ends and the intro shows when there are none. A failed load
 * shows the intro.
 */
public class GroupLoadTask extends AsyncTask<Void, Void, List<TopicObj>> {
    private static final String TAG = "GroupLoadTask";
    private final ApiClient api;
    private final Group group;
    /**
     * Set only by the package constructor, after delegating, since the delegated constructor takes
     * no activity.
     */
    private DinBenDonListActivity activity;

    GroupLoadTask(DinBenDonListActivity activity) {
        // Reads the client and group from the activity at construction, so later changes to those
        // fields do not reach this task.
        this(activity.helper, activity.group);
        this.activity = activity;
    }

    protected GroupLoadTask(ApiClient api, Group group) {
        this.api = api;
        this.group = group;
    }

    @Override
    protected List<TopicObj> doInBackground(Void... params) {
        List<TopicObj> topics = new ArrayList<>();
        List<RequestParam> request = new ArrayList<>();
        // The token is read when the task runs, on the background thread, not when the task is
        // built.
        request.add(new RequestParam("token", Globals.getInstance().getToken()));
        request.add(new RequestParam("groupId", String.valueOf(group.groupId)));
        Pair<String, String> response = api.callApi("groupbulletin", "listTopic", request);
        // A null status, meaning no answer came, also fails this check and yields the empty list.
        if (!"200".equals(response.first)) {
            Log.d(TAG, "statusCode=" + response.first);
            return topics;
        }
        try {
            JSONArray results = new JSONObject(response.second).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                TopicObj topic = MediaParser.parseTopic(results.getJSONObject(i), group.groupId);
                // Topics of other kinds are neither stored nor returned.
                if (topic.isPollType()) {
                    AppDataManager.topicDao().insert(topic, TopicObj.getAllFields());
                    topics.add(topic);
                }
            }
        } catch (JSONException e) {
            // Topics parsed before the bad entry stay stored and are still returned.
            Log.e(TAG, "unreadable topics: " + response.second);
        }
        return topics;
    }

    @Override
    protected void onPostExecute(List<TopicObj> topics) {
        // The activity and the adapter then share one list object, so later adapter edits change
        // activity.topics too.
        activity.topics = topics;
        activity.adapter.setTopics(topics);
        activity.pollsList.setAdapter(activity.adapter);
        DialogUtils.dismissDialog(activity.loadingDialog);
        // Last, so it sees the topics and adapter just set.
        activity.updateEmptyState();
    }
}
