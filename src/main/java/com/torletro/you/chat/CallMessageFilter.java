package com.torletro.you.chat;

/**
 * Sees every message the chat connection receives before it is stored or published, and each one
 * it sends.
 */
public interface CallMessageFilter {
    /** Whether a message this filter claims (filterMessage not null) goes no further. */
    boolean isExclusive();

    /** @return the context that claims the message, or null */
    String filterMessage(ChatMessage message);

    /**
     * Called only for a message that actually went out. Its ChatMessage carries no sender id.
     */
    void onMessageSent(ChatMessage message);
}
