package com.torletro.you.chat;

import com.torletro.you.database.MessageObj;

/**
 * A message that came over the chat connection: the message itself and the id of the user who
 * sent it (for a pushed event, the user the event is about; null when none).
 */
public class ChatMessage implements ChatContext {
    private final MessageObj message;
    private final String userId;

    public ChatMessage(MessageObj message, String userId) {
        this.message = message;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** null for a pushed event. */
    public MessageObj.MessageType getMessageType() {
        return message.getMessageType();
    }

    public String getMessageId() {
        return message.getMessageId();
    }

    /** The message, when messageId is its id; else null. */
    public MessageObj getMessage(String messageId) {
        return message.getMessageId().equals(messageId) ? message : null;
    }

    public String getContent() {
        return message.getContent();
    }
}
