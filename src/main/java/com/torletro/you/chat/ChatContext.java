package com.torletro.you.chat;

/** The name some screens give a received ChatMessage. */
public interface ChatContext {
}
