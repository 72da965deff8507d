package com.torletro.you.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import java.util.UUID;

/** The other side of a call: a user's own XMPP client writing and reading the app's messages. */
class Peer {
    final State.User user;
    private final XMPPConnection connection;
    private final PacketCollector inbox;
    private final String relay;

    Peer(Server server, State.User user) throws Exception {
        this.user = user;
        this.relay = server.relay.jid();
        // Same host, port and plain connection as the app's chat uses in these tests.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 15223, server.relay.domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user.tempId, user.token, "peer");
        // The collector only holds messages that arrive after this line.
        inbox = connection.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    /** Sends a message of the type ("RTC", "Call", ...) to the chat; fields: name, value, ... */
    void send(long chatId, String type, Object... fields) throws Exception {
        JSONObject content = new JSONObject();
        // Fields come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
        // a name that is not a String throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            content.put((String) fields[i], fields[i + 1]);
        }
        // Sent to the relay, not to the app's user. The chat is named only by the groupId
        // property.
        Message message = new Message(relay, Message.Type.chat);
        message.setBody(content.toString());
        // A fresh id per call, so two sends with equal fields are still two messages.
        message.setProperty("messageId", UUID.randomUUID().toString());
        message.setProperty("groupId", String.valueOf(chatId));
        message.setProperty("messageType", type);
        message.setProperty("sendTime", System.currentTimeMillis());
        connection.sendPacket(message);
    }

    /**
     * The content of the next message (a text as {"text": ...}) of the type (and RTC eventType, when given) within the time,
     * running the app's main thread meanwhile; null when none came.
     */
    JSONObject next(String type, String eventType, long timeoutMs) throws Exception {
        // Deadline in ns: 10000 ms is 10,000,000,000 ns.
        long end = System.nanoTime() + timeoutMs * 1000000;
        while (System.nanoTime() < end) {
            // Runs the app's queued main-thread work each round, since that work may be what sends
            // the awaited message.
            shadowOf(Looper.getMainLooper()).idle();
            // Waits at most 20 ms per round, so the main thread keeps running.
            Message message = (Message) inbox.nextResult(20);
            // Messages of other types, or of another eventType, are taken and dropped. A later
            // next() will not see them.
            if (message != null && type.equals(message.getProperty("messageType"))) {
                String body = message.getBody();
                // Bodies that are not a JSON object are wrapped as {"text": body}.
                JSONObject content = body.startsWith("{") ? new JSONObject(body) : new JSONObject().put("text", body);
                if (eventType == null || eventType.equals(content.optString("eventType"))) {
                    return content;
                }
            }
        }
        return null;
    }

    JSONObject next(String type, String eventType) throws Exception {
        return next(type, eventType, 10000);
    }

    void close() {
        connection.disconnect();
    }
}
