package com.torletro.you.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.U.R;
import com.torletro.you.Globals;
import com.torletro.you.bulletin.TopicCommentObj;
import com.torletro.you.friends.ApiClient;
import com.torletro.you.utility.AvatarLoader;

import java.util.List;

/**
 * The comments of a topic, oldest first: each row shows the writer's avatar and name (looked up
 * through the ApiClient when the writer is not stored) and the text. Rows take taps only while
 * comments are enabled (the topic is open).
 */
public class CommentAdapter extends ArrayAdapter<TopicCommentObj> {
    private final ApiClient apiClient;
    private boolean commentEnabled;

    public CommentAdapter(Context context, int resource, List<TopicCommentObj> comments, ApiClient apiClient,
            boolean commentEnabled) {
        super(context, resource, comments);
        this.apiClient = apiClient;
        this.commentEnabled = commentEnabled;
    }

    public void setItems(List<TopicCommentObj> comments) {
        setNotifyOnChange(false);
        clear();
        addAll(comments);
    }

    public void setCommentEnabled(boolean enabled) {
        commentEnabled = enabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return commentEnabled;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.comment_list_item, parent, false);
        }
        TopicCommentObj comment = getItem(position);
        AvatarLoader.load((ImageView) row.findViewById(R.id.commentAvatar), (TextView) row.findViewById(R.id.commentName),
                comment.getCreatorId(), apiClient, Globals.executor);
        ((TextView) row.findViewById(R.id.commentContent)).setText(comment.getContent());
        return row;
    }
}
