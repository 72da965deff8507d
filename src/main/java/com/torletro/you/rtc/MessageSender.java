package com.torletro.you.rtc;

import android.util.Log;

import com.torletro.you.chat.ChatConnectionManager;
import com.torletro.you.database.MessageObj;

/**
 * Sends one call message to the peer. While the chat is offline it waits in the screen's
 * pendingMessages, which the screen runs again once the chat is back.
 */
public class MessageSender implements Runnable {
    private static final String TAG = "MessageSender";
    private final RTCActivity activity;
    private final MessageObj message;
    private final String peerId;

    public MessageSender(RTCActivity activity, MessageObj message, String peerId) {
        this.activity = activity;
        this.message = message;
        this.peerId = peerId;
    }

    @Override
    public void run() {
        // On failure this same runnable is queued whole, so running it later resends the message
        // unchanged.
        if (!ChatConnectionManager.getInstance().sendMessage(message)) {
            Log.w(TAG, "Chat offline; message to " + peerId + " waits: " + message.getContent());
            // Locked on the list itself, the lock every user of pendingMessages must take.
            synchronized (activity.pendingMessages) {
                activity.pendingMessages.add(this);
            }
        }
    }
}
