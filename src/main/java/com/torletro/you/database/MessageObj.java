package com.torletro.you.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One chat message: a row of the messages table. The content is plain text or, for Call and RTC
 * messages, a JSON object whose fields getField reads.
 */
public class MessageObj {

    public enum MessageType {
        Text, AnimSticker, AnimPngSticker, Sticker, Photo, Comment, CreateMedia, DeleteMedia, Audio,
        CommentUpdate, PhotoNote, NewVersion, UserContact, StickerTypeUnknown, AnnouncementType01,
        AnnouncementType02, AnnouncementType03, Video, File, ShareLocation, Call, Poll, PollPost,
        ReportToAdmin, ReplyText, VideoDelete, RTC
    }

    String messageId;
    String groupId;
    MessageType messageType;
    String content;
    int seq;
    Date sendTime;
    Date createdTime;
    String sendStatus;
    String status;
    String callId;
    // Set when the on-screen copy changed after it was read or saved.
    boolean changed;
    public boolean downloading;

    public MessageObj(String messageId, String groupId, MessageType messageType, String content, int seq, Date sendTime) {
        this.messageId = messageId;
        this.groupId = groupId;
        this.messageType = messageType;
        this.content = content;
        this.seq = seq;
        this.sendTime = sendTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getGroupId() {
        return groupId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /** Set on the messages this device sends ("2": handed to the connection). */
    public String getSendStatus() {
        return sendStatus;
    }

    /** "3": the message could not be sent. */
    public String getStatus() {
        return status;
    }

    public void setSendStatus(String sendStatus) {
        this.sendStatus = sendStatus;
        changed = true;
    }

    public void setStatus(String status) {
        this.status = status;
        changed = true;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /** A field of the JSON content, or null when the content has no such field or is not JSON. */
    public String getField(String name) {
        try {
            return content == null ? null : new JSONObject(content).optString(name, null);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean needsUpdate() {
        return changed;
    }

    public boolean needsRefresh() {
        return needsUpdate();
    }
}
