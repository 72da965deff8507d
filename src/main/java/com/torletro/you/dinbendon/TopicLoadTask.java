/*
 * A Runnable that makes a blocking getTopic call and parses the reply into a topic under the shown
 * topic's group, with its posts as comments. Both are written to local storage. Only afterwards is
 * the cancel flag read, so cancelling stops the display step but not the writes. Display goes back
 * to the activity with the raw reply, then InitTask runs on the same thread.
 */
package com.torletro.you.dinbendon;

import android.util.Log;
import android.util.Pair;

import com.torletro.you.AppDataManager;
import com.torletro.you.Globals;
import com.torletro.you.bulletin.TopicCommentObj;
import com.torletro.you.database.TopicObj;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.utility.MediaParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the shown topic and its comments from the server (groupbulletin/getTopic), stores them,
 * then has the activity show the stored copies. A cancelled task stores but shows nothing.
 */
class TopicLoadTask implements Runnable {
    private final DinBenDonContentActivity activity;
    private final String topicId;
    /**
     * Volatile so a cancel from another thread is seen by the thread running the task.
     */
    private volatile boolean cancelled;

    TopicLoadTask(DinBenDonContentActivity activity, String topicId) {
        this.activity = activity;
        this.topicId = topicId;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        List<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("token", Globals.getInstance().getToken()));
        params.add(new RequestParam("topicId", topicId));
        Pair<String, String> reply = activity.apiClient.requestSync("groupbulletin", "getTopic", params);
        // A null status, meaning no answer came, also fails here, and nothing is stored or shown.
        if (!"200".equals(reply.first)) {
            Log.d(DinBenDonContentActivity.TAG, "[TopicLoadTask] statusCode=" + reply.first);
            return;
        }
        JSONObject json = MediaParser.parseJson(reply.second);
        // The group id comes from the topic the activity already holds, not from the reply.
        TopicObj topic = MediaParser.parseTopic(json, activity.topic.getGroupId());
        AppDataManager.getInstance().saveTopic(topic, TopicObj.getAllFields());
        JSONArray posts = json.optJSONArray("posts");
        // A reply with no posts array stores no comments.
        for (int i = 0; posts != null && i < posts.length(); i++) {
            TopicCommentObj comment = MediaParser.parseTopicComment(posts.optJSONObject(i));
            AppDataManager.getCommentDao().insertComment(comment, TopicCommentObj.getUpdateColumns());
        }
        // Read once, after storing, so a cancel arriving later still lets the display run.
        if (!cancelled) {
            activity.loadTopic(topicId, reply.second);
            // Runs synchronously on this same thread, after loadTopic returns.
            new InitTask(activity).run();
        }
    }
}
