package com.torletro.you.database;

import com.torletro.you.bulletin.BulletinAttachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bulletin topic of a group: a plain topic, a poll or a group order ("DinBenDon", a poll whose
 * options are the dishes). A row of the topics table.
 */
public class TopicObj extends ParcelableObj {

    /**
     * TopicId is not listed: updateTopicFields always puts it from its own argument.
     */
    static final List<String> ALL_COLUMNS = Arrays.asList("GroupId", "Type", "Title", "Content", "CreatorId",
            "CreatedTime", "CommentCount", "LikeCount", "isLiked", "isClosed", "isStuck", "isMultiSelect",
            "isNotificationMuted", "Attachments");

    long id;
    long groupId;
    public String type;
    String title;
    String content;
    String creatorId;
    long createdTime;
    public int commentCount;
    int likeCount;
    boolean liked;
    public boolean stuck;
    public boolean closed;
    public boolean multiSelect;
    public boolean notificationMuted;
    /**
     * Never null: the save and read paths iterate it without a check.
     */
    ArrayList<BulletinAttachment> attachments = new ArrayList<>();

    public TopicObj(long id, long groupId, String type, String title, String content, String creatorId, long createdTime) {
        this.id = id;
        this.groupId = groupId;
        this.type = type;
        this.title = title;
        this.content = content;
        this.creatorId = creatorId;
        this.createdTime = createdTime;
    }

    /** The columns a save writes besides the topic id: all of them. */
    public static List<String> getAllFields() {
        // The one shared list is returned; Arrays.asList makes it fixed-size, so adding or
        // removing a column throws.
        return ALL_COLUMNS;
    }

    public static List<String> columns() {
        return getAllFields();
    }

    public long getId() {
        return id;
    }

    public long getTopicId() {
        return getId();
    }

    public long getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public List<BulletinAttachment> getAttachments() {
        // The live list, not a copy: changes made through it change the topic and what its next
        // save writes.
        return attachments;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isStuck() {
        return stuck;
    }

    public boolean isClosedState() {
        return closed;
    }

    /** A group order is a poll too: its dishes are the options. */
    public boolean isPollType() {
        // The comparison is case-sensitive; any other type, null included, is not a poll.
        return "Poll".equals(type) || "DinBenDon".equals(type);
    }

    /** A closed poll shows its result. */
    public boolean isPollResult() {
        return isPollType() && closed;
    }

    public boolean isTopicKind() {
        // Only the type "Topic"; polls and group orders are not of this kind.
        return "Topic".equals(type);
    }
}
