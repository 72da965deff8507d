/*
 * Holds one comment on a bulletin topic as a serializable value: its id, topic, creator, text and
 * creation time, plus attachments kept in a list that starts empty. getUpdateColumns gives the
 * column names a save of the comment writes.
 */
package com.torletro.you.bulletin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A comment (post) on a bulletin topic: a row of the comments table.
 */
public class TopicCommentObj implements Serializable {

    /**
     * Fixed-size list from Arrays.asList, shared by every caller of getUpdateColumns, so adding or
     * removing a name throws UnsupportedOperationException.
     */
    static final List<String> UPDATE_COLUMNS = Arrays.asList("TopicId", "CreatorId", "Content", "CreatedTime",
            "Attachments");

    long id;
    long topicId;
    String creatorId;
    String content;
    long createdTime;
    /**
     * Starts empty rather than null, so getAttachments never returns null.
     */
    ArrayList<BulletinAttachment> attachments = new ArrayList<>();

    public TopicCommentObj(long id, long topicId, String creatorId, String content, long createdTime) {
        this.id = id;
        this.topicId = topicId;
        this.creatorId = creatorId;
        this.content = content;
        this.createdTime = createdTime;
    }

    /** The columns a save writes besides the comment id. */
    public static List<String> getUpdateColumns() {
        return UPDATE_COLUMNS;
    }

    public long getId() {
        return id;
    }

    public long getTopicId() {
        return topicId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public List<BulletinAttachment> getAttachments() {
        return attachments;
    }
}
