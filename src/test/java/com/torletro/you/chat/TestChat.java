package com.torletro.you.chat;

import com.torletro.stubs.server.State;

import java.util.Collection;

/** Another user's chat connection in a test (the app's own user has ChatConnectionManager.getInstance()). */
public final class TestChat {
    /**
     * A new manager rather than getInstance(), so this user's connection runs beside the app
     * user's own and each receives its own messages.
     */
    public static ChatConnectionManager connect(State.User user) {
        ChatConnectionManager chat = new ChatConnectionManager();
        chat.authenticate(user.tempId, user.token, false, null);
        return chat;
    }

    /** A filter that puts the content of each message the connection receives into the collection. */
    public static CallMessageFilter capture(final Collection<String> contents) {
        return new CallMessageFilter() {
            @Override
            public boolean isExclusive() {
                return false;
            }

            @Override
            public String filterMessage(ChatMessage message) {
                // The message is only recorded here; this filter starts no action of its own.
                contents.add(message.getContent());
                return null;
            }

            @Override
            public void onMessageSent(ChatMessage message) {
            }
        };
    }
}
