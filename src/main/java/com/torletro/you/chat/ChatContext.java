package com.torletro.you.chat;

/** The name some screens give a received ChatMessage: they ask it for the sender only. */
public interface ChatContext {
    String getSenderId();
}
