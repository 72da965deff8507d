package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.bulletin.TopicCommentObj;

import java.util.List;

/** The comments table: the posts on bulletin topics. */
public class CommentDao {

    /** Writes the named columns of the comment; see DatabaseHelper.save. */
    public void insertComment(TopicCommentObj comment, List<String> columns) {
        ContentValues values = new ContentValues();
        values.put("PostId", comment.getId());
        values.put("TopicId", comment.getTopicId());
        values.put("CreatorId", comment.getCreatorId());
        values.put("Content", comment.getContent());
        values.put("CreatedTime", comment.getCreatedTime());
        values.put("Attachments", BulletinManager.buildComponents(comment.getAttachments()));
        DatabaseHelper.getInstance().save("comments", "PostId", values, columns);
    }

    /** The comments of a topic, oldest first. */
    public List<TopicCommentObj> getComments(long topicId) {
        return DatabaseHelper.getInstance().list("comments", "TopicId=?", "CreatedTime", CommentDao::read,
                String.valueOf(topicId));
    }

    public TopicCommentObj findComment(long commentId) {
        return DatabaseHelper.getInstance().first("comments", "PostId=?", CommentDao::read, String.valueOf(commentId));
    }

    static TopicCommentObj read(Cursor c) {
        TopicCommentObj comment = new TopicCommentObj(DatabaseHelper.number(c, "PostId"),
                DatabaseHelper.number(c, "TopicId"), DatabaseHelper.text(c, "CreatorId"),
                DatabaseHelper.text(c, "Content"), DatabaseHelper.number(c, "CreatedTime"));
        comment.getAttachments().addAll(BulletinManager.parseComponents(DatabaseHelper.text(c, "Attachments")));
        return comment;
    }
}
