package com.torletro.you.chat;

import com.torletro.you.database.MessageObj;

/** Told whether each message ChatConnectionManager.sendMessage was given went out. */
public interface MessageResultListener {
    /** @return whether this listener handled the result */
    boolean onMessageResult(boolean sent, MessageObj message);
}
