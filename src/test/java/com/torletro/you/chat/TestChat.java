package com.torletro.you.chat;

import com.torletro.stubs.server.State;

/** Another user's chat connection in a test (the app's own user has ChatConnectionManager.getInstance()). */
public final class TestChat {
    public static ChatConnectionManager connect(State.User user) {
        ChatConnectionManager chat = new ChatConnectionManager();
        chat.authenticate(user.tempId, user.token, false, null);
        return chat;
    }
}
