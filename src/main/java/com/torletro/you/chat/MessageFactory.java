package com.torletro.you.chat;

import com.torletro.you.database.MessageObj;

import java.util.Date;
import java.util.UUID;

/** Makes the messages the app sends. */
public class MessageFactory {

    /**
     * A new message of the group (or chat) with a new id. notifyTime, when given, is when it is
     * to be delivered; else it is sent now.
     */
    public static MessageObj create(String groupId, MessageObj.MessageType type, String content, int seq, Date notifyTime) {
        Date now = new Date();
        MessageObj message = new MessageObj(UUID.randomUUID().toString(), groupId, type, content, seq,
                notifyTime != null ? notifyTime : now);
        message.setCreatedTime(now);
        return message;
    }

    public static MessageObj createMessage(String groupId, MessageObj.MessageType type, String content, int seq, Date notifyTime) {
        return create(groupId, type, content, seq, notifyTime);
    }
}
