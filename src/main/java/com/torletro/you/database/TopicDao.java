/*
 * Writes topics to the topics table and reads them back through DatabaseHelper. updateTopicFields
 * fills every column, passes save the fields to write keyed on TopicId, and then stores any media
 * the attachments carry. insert and updateTopic both end up in updateTopicFields. read rebuilds a
 * TopicObj from a cursor row, including its attachments parsed back from JSON text.
 */
package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torletro.you.AppDataManager;
import com.torletro.you.bulletin.BulletinAttachment;
import com.torletro.you.bulletin.BulletinManager;

import java.util.List;

/** The topics table. Saving a topic also saves the media its attachments brought along. */
public class TopicDao {

    /** Writes the named columns of the topic; see DatabaseHelper.save. */
    public void updateTopicFields(long topicId, TopicObj topic, List<String> fields) {
        ContentValues values = new ContentValues();
        values.put("TopicId", topicId);
        values.put("GroupId", topic.groupId);
        values.put("Type", topic.type);
        values.put("Title", topic.title);
        values.put("Content", topic.content);
        values.put("CreatorId", topic.creatorId);
        values.put("CreatedTime", topic.createdTime);
        values.put("CommentCount", topic.commentCount);
        values.put("LikeCount", topic.likeCount);
        values.put("isLiked", topic.liked);
        values.put("isClosed", topic.closed);
        values.put("isStuck", topic.stuck);
        values.put("isMultiSelect", topic.multiSelect);
        values.put("isNotificationMuted", topic.notificationMuted);
        // Attachments are stored as components JSON text with only type and value, e.g.
        // [{"type":"Photo","value":7}]; the media data is not part of it.
        values.put("Attachments", BulletinManager.buildComponents(topic.attachments));
        DatabaseHelper.getInstance().save("topics", "TopicId", values, fields);
        // Media is saved only when Attachments is among the written fields, so a save of just
        // CommentCount leaves the media table alone.
        if (fields.contains("Attachments")) {
            for (BulletinAttachment attachment : topic.attachments) {
                // media is null when the server sent only the id; such attachments have nothing to
                // save here.
                if (attachment.media != null) {
                    AppDataManager.mediaDao().save(attachment.media);
                }
            }
        }
    }

    public void insert(TopicObj topic, List<String> columns) {
        updateTopicFields(topic.id, topic, columns);
    }

    public void updateTopic(String topicId, TopicObj topic) {
        // Writes all columns. A topicId that is not a number throws NumberFormatException before
        // anything is written.
        updateTopicFields(Long.parseLong(topicId), topic, TopicObj.ALL_COLUMNS);
    }

    public TopicObj getTopic(long topicId) {
        return DatabaseHelper.getInstance().first("topics", "TopicId=?", TopicDao::read, String.valueOf(topicId));
    }

    /** The group's stored topics, newest first. */
    public List<TopicObj> getTopics(long groupId) {
        // CreatedTime DESC puts the newest topic first.
        return DatabaseHelper.getInstance().list("topics", "GroupId=?", "CreatedTime DESC", TopicDao::read,
                String.valueOf(groupId));
    }

    public TopicObj findTopic(long topicId) {
        return getTopic(topicId);
    }

    static TopicObj read(Cursor c) {
        TopicObj topic = new TopicObj(DatabaseHelper.number(c, "TopicId"), DatabaseHelper.number(c, "GroupId"),
                DatabaseHelper.text(c, "Type"), DatabaseHelper.text(c, "Title"), DatabaseHelper.text(c, "Content"),
                DatabaseHelper.text(c, "CreatorId"), DatabaseHelper.number(c, "CreatedTime"));
        // Counts are read as long and narrowed to int.
        topic.commentCount = (int) DatabaseHelper.number(c, "CommentCount");
        topic.likeCount = (int) DatabaseHelper.number(c, "LikeCount");
        topic.liked = DatabaseHelper.flag(c, "isLiked");
        topic.closed = DatabaseHelper.flag(c, "isClosed");
        topic.stuck = DatabaseHelper.flag(c, "isStuck");
        topic.multiSelect = DatabaseHelper.flag(c, "isMultiSelect");
        topic.notificationMuted = DatabaseHelper.flag(c, "isNotificationMuted");
        // parseComponents gives an empty list for null or unreadable text. Attachments read back
        // have null media, since the stored JSON holds only type and value.
        topic.attachments.addAll(BulletinManager.parseComponents(DatabaseHelper.text(c, "Attachments")));
        return topic;
    }
}
