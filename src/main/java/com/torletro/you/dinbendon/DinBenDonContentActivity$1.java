/*
 * Routes bulletin events that arrive with chat messages to the open topic screen. The eventType
 * value in the data map selects which refresh method of the activity runs.
 */
package com.torletro.you.dinbendon;

import android.os.AsyncTask;

import com.torletro.you.chat.ChatMessage;
import com.torletro.you.event.EventListener;

import java.util.Map;

class DinBenDonContentActivity$1 implements EventListener {
    final DinBenDonContentActivity activity;

    DinBenDonContentActivity$1(DinBenDonContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEvent(ChatMessage message, Map<String, String> data) {
        String eventType = (String)data.get("eventType");
        String topicId = (String)data.get("topicId");
        String postId = (String)data.get("postId");
        // Poll option comment updates are checked before the topic match. They refresh that
        // option's comments whatever topicId the event carries.
        if (eventType.equals("bulletin.poll.option.comment.updated")) {
            String pollOptionId = (String)data.get("pollOptionId");
            this.activity.refreshPollOptionComments(pollOptionId);
        } else if (topicId != null && topicId.equals(String.valueOf(this.activity.topic.getTopicId()))) {
            if (eventType.equals("bulletin.post.created")) {
                this.activity.loadTopicComment(topicId, postId);
                // A new post loads that comment and also reruns InitTask on the shared AsyncTask
                // thread pool.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new InitTask(this.activity));
            } else if (eventType.equals("bulletin.post.liked") || eventType.equals("bulletin.post.unliked")) {
                this.activity.loadComment((String)data.get("postId"));
            } else if (eventType.equals("bulletin.topic.closed")) {
                this.activity.refreshUi();
            } else if (eventType.equals("bulletin.post.deleted")) {
                this.activity.loadTopic(topicId, postId);
            } else if (eventType.equals("bulletin.poll.option.casted") || eventType.equals("bulletin.poll.option.uncasted")) {
                String pollOptionId = (String)data.get("pollOptionId");
                this.activity.updatePollOption(pollOptionId);
            }
        }

        // Returns true for every event, whether or not any branch matched.
        return true;
    }
}
