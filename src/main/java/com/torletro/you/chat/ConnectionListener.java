package com.torletro.you.chat;

import org.jivesoftware.smack.packet.Presence;

/** Hears the chat connection (ChatConnectionManager), on the connection's thread. */
public interface ConnectionListener {
    void onConnectionChanged(boolean isConnected);

    /** The user's own presence: available once signed in, unavailable when the connection is lost. */
    void onPresenceChanged(Presence.Type presence);
}
