package com.torletro.you.activity;

import android.content.Context;

import com.torletro.you.database.TopicObj;
import com.torletro.you.dinbendon.TopicAdapter;

/** The rows of the polls list: TopicAdapter under the names PollsListActivity calls. */
public class TopicListAdapter extends TopicAdapter {
    /**
     * The activity argument is not kept; only the context reaches TopicAdapter.
     */
    public TopicListAdapter(Context context, PollsListActivity activity) {
        super(context);
    }

    /**
     * Each update passes the topic to TopicAdapter's matching change hook.
     */
    public void updatePostCount(TopicObj topic) {
        onPostsChanged(topic);
    }

    public void updateLikes(TopicObj topic) {
        onLikesChanged(topic);
    }

    public void updateVotes(TopicObj topic) {
        onVotesChanged(topic);
    }
}
