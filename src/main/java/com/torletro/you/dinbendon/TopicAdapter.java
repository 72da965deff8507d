package com.torletro.you.dinbendon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.database.TopicObj;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a group's list of orders and polls, newest first: the topic's text, its comment and
 * like counts, and whether it is closed. The rows are the list given to setTopics (the screen's
 * topics), and the changes made here go into that same list, so a row's position indexes it.
 */
public class TopicAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts empty so the adapter can count before setTopics; after that, this is the caller's
     * list.
     */
    private List<TopicObj> topics = new ArrayList<>();

    public TopicAdapter(Context context, DinBenDonListActivity activity) {
        // The activity is not kept.
        this(context);
    }

    protected TopicAdapter(Context context) {
        this.context = context;
    }

    public void setTopics(List<TopicObj> topics) {
        // No copy is made: adds, removals and flag changes here change the caller's list too.
        this.topics = topics;
        notifyDataSetChanged();
    }

    /** A new poll or order goes on top; a topic of another kind has no row here. */
    public void addTopic(TopicObj topic) {
        if (topic.isPollType()) {
            // A topic already listed is removed first, so it moves to the top instead of showing
            // twice.
            removeTopic(topic.getId());
            // Index 0 is the top, which keeps the list newest first.
            topics.add(0, topic);
            notifyDataSetChanged();
        }
    }

    public void removeTopic(long topicId) {
        int position = indexOf(topicId);
        if (position >= 0) {
            topics.remove(position);
            notifyDataSetChanged();
        }
    }

    public void onPostsChanged(TopicObj topic) {
        replaceTopic(topic);
    }

    public void onLikesChanged(TopicObj topic) {
        replaceTopic(topic);
    }

    public void onVotesChanged(TopicObj topic) {
        replaceTopic(topic);
    }

    public void setTopicClosed(long topicId, boolean closed) {
        int position = indexOf(topicId);
        if (position >= 0) {
            // The flag changes on the listed object itself, which the screen's list shares.
            topics.get(position).closed = closed;
            notifyDataSetChanged();
        }
    }

    /** The stored copy of a topic that has a row takes the row's place. */
    private void replaceTopic(TopicObj topic) {
        // A topic with no row is ignored, not added.
        int position = indexOf(topic.getId());
        if (position >= 0) {
            // The new object takes the old one's index, so the row keeps its position.
            topics.set(position, topic);
            notifyDataSetChanged();
        }
    }

    private int indexOf(long topicId) {
        // Matches by id, so a fresh copy of a listed topic is found.
        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).getId() == topicId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public TopicObj getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return topics.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.topic_list_item, parent, false);
        TopicObj topic = topics.get(position);
        String title = topic.getTitle();
        ((TextView) row.findViewById(R.id.topicListContent)).setText(
                title != null && !title.isEmpty() ? title : topic.getContent());
        ((TextView) row.findViewById(R.id.topicListInfo)).setText(context.getString(R.string.topic_list_info,
                topic.getCommentCount(), topic.getLikeCount()));
        // GONE rather than INVISIBLE, so an open topic leaves no gap.
        row.findViewById(R.id.topicListClosed).setVisibility(topic.closed ? View.VISIBLE : View.GONE);
        return row;
    }
}
