package com.torletro.you.rtc;

import com.torletro.you.database.MessageObj;

/** Sends the signalling channel's messages to the peer (and again, should the chat be offline). */
public interface CallEventListener {
    /**
     * peerId names who msg is for.
     */
    void onMessageRetry(MessageObj msg, String peerId);
}
