/*
 * Keeps one shared XMPP session for the app's user and routes chat traffic in both directions.
 * authenticate runs connect on the caller's thread or a new one. connect drops any earlier
 * session, builds a configuration from settings with resource defaults, registers the message
 * listener, signs in, and only then publishes the connection and notifies listeners. sendMessage
 * and onPacket both pass messages through the registered CallMessageFilters. The three listener
 * lists are copy-on-write, so registering or removing during a notification never disturbs the
 * loop in progress.
 */
package com.torletro.you.chat;

import android.content.Intent;
import android.util.Log;

import com.torletro.U.R;
import com.torletro.you.ActivityTracker;
import com.torletro.you.AppDataManager;
import com.torletro.you.FriendManager;
import com.torletro.you.Callback;
import com.torletro.you.Globals;
import com.torletro.you.bulletin.BulletinManager;
import com.torletro.you.database.MessageObj;
import com.torletro.you.event.EventBus;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;
import com.torletro.you.rtc.RTCActivity;
import com.torletro.you.utility.MessageUtil;

import org.apache.commons.lang3.math.NumberUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's chat connection: XMPP (smack) to the chat server named by the settings
 * {@link #HOST_KEY}, {@link #PORT_KEY}, {@link #DOMAIN_KEY} (defaults in strings_net.xml), signed
 * in as the user's tempId with the access token. Messages go to the server's relay address
 * ({@link #RELAY_KEY}), which passes them to the other members of their group. Each message
 * received goes first to the CallMessageFilters; a chat message is then stored and handed to
 * MessageUtil (unread counts), anything else
 * (call signals, the server's events) is published on the EventBus.
 */
public class ChatConnectionManager {
    private static final String TAG = "ChatConnectionManager";
    /**
     * Settings keys; each read falls back to a resource value when the key is absent.
     */
    public static final String HOST_KEY = "xmppHost";
    public static final String PORT_KEY = "xmppPort";
    public static final String DOMAIN_KEY = "xmppDomain";
    public static final String RELAY_KEY = "xmppRelay";

    /**
     * Created lazily by getInstance. The constructor is package-private, so code in this package
     * can build instances beside the shared one.
     */
    private static ChatConnectionManager instance;

    /**
     * Iteration works on a snapshot, so callbacks may add or remove entries without a lock or a
     * ConcurrentModificationException.
     */
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<CallMessageFilter> messageFilters = new CopyOnWriteArrayList<>();
    private final List<MessageResultListener> resultListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until a sign-in succeeds, and null again after disconnect. It is only replaced under
     * the instance lock.
     */
    private XMPPConnection connection;

    public static synchronized ChatConnectionManager getInstance() {
        if (instance == null) {
            instance = new ChatConnectionManager();
        }
        return instance;
    }

    ChatConnectionManager() {
    }

    /**
     * Reads a string setting with the resource string as its default. For example, with no
     * xmppHost stored, the host comes from R.string.xmpp_host.
     */
    private static String setting(String key, int defaultId) {
        return Globals.settings.getString(key, Globals.getInstance().getString(defaultId));
    }

    /**
     * Connects and signs in (again), on this thread or, when async, in the background, then tells
     * the callback (may be null) once signed in.
     */
    public void authenticate(final String tempId, final String token, boolean async, final Callback callback) {
        // The callback runs only when connect returns true. A failed sign-in is only logged, so
        // the caller hears nothing.
        Runnable signIn = new Runnable() {
            @Override
            public void run() {
                if (connect(tempId, token) && callback != null) {
                    callback.onConnected();
                }
            }
        };
        if (async) {
            new Thread(signIn, "ChatSignIn").start();
        } else {
            signIn.run();
        }
    }

    /**
     * Synchronized with disconnect, so two sign-ins run one after the other and never share a
     * half-built session.
     */
    private synchronized boolean connect(String tempId, String token) {
        // The old session goes first. After this, isConnected reports false until the new login
        // succeeds, and it stays false if the login fails.
        disconnect();
        int port = Globals.settings.getInt(PORT_KEY, Globals.getInstance().getResources().getInteger(R.integer.xmpp_port));
        ConnectionConfiguration config = new ConnectionConfiguration(setting(HOST_KEY, R.string.xmpp_host), port,
                setting(DOMAIN_KEY, R.string.xmpp_domain));
        // With Smack's required mode, the connection fails when the server does not offer TLS or
        // the negotiation fails.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPConnection c = new XMPPConnection(config);
        try {
            c.connect();
            // Before the sign-in, so that the messages the server kept while offline are heard too.
            c.addPacketListener(this::onPacket, new PacketTypeFilter(Message.class));
            c.login(tempId, token, "U");
        } catch (XMPPException e) {
            Log.e(TAG, "[authenticate] " + tempId + ": " + e);
            c.disconnect();
            return false;
        }
        // connectionClosed does nothing. Only a lost connection and a successful automatic
        // reconnection reach the app's listeners.
        c.addConnectionListener(new org.jivesoftware.smack.ConnectionListener() {
            @Override
            public void connectionClosed() {
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.e(TAG, "connection lost: " + e);
                notifyConnection(false);
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
                notifyConnection(true);
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });
        // Published only after login succeeds, so sendMessage never uses an unauthenticated
        // session.
        connection = c;
        notifyConnection(true);
        ActivityTracker.getInstance().notifyConnected();
        return true;
    }

    /**
     * Listeners are not notified here. Only connectionClosedOnError above reports false.
     */
    public synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Each listener gets two calls in order: the connected flag, then the matching presence,
     * available or unavailable.
     */
    private void notifyConnection(boolean connected) {
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionChanged(connected);
            listener.onPresenceChanged(connected ? Presence.Type.available : Presence.Type.unavailable);
        }
    }

    public boolean isConnected() {
        // A single read of the field, so a concurrent disconnect that nulls it cannot cause a null
        // dereference between the checks.
        XMPPConnection c = connection;
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    /** Sends the message to its group's members (through the server) and tells the result listeners. */
    public boolean sendMessage(MessageObj message) {
        XMPPConnection c = connection;
        // true means only that the session was signed in at this moment; there is no delivery
        // confirmation.
        boolean sent = isConnected();
        if (sent) {
            // Addressed to the relay account (the relay setting, then "@", then the connection's
            // service name), not to the group's members.
            c.sendPacket(CLXMPPMessage.toPacket(message, setting(RELAY_KEY, R.string.xmpp_relay) + "@" + c.getServiceName()));
            ChatMessage chatMessage = new ChatMessage(message, null);
            for (CallMessageFilter filter : messageFilters) {
                filter.onMessageSent(chatMessage);
            }
        }
        // Result listeners are told even when nothing was sent, with false. This is how a failed
        // send is reported to them.
        for (MessageResultListener listener : resultListeners) {
            listener.onMessageResult(sent, message);
        }
        return sent;
    }

    /**
     * Runs on Smack's listener thread for each Message packet; the PacketTypeFilter makes the
     * casts hold.
     */
    private void onPacket(Packet packet) {
        // Error-type messages are dropped before any filter sees them.
        if (((Message) packet).getType() == Message.Type.error) {
            return;
        }
        CLXMPPMessage received = CLXMPPMessage.fromPacket((Message) packet);
        ChatMessage message = received.chatMessage;
        // Filters are asked in registration order. A filter ends handling only when it matches and
        // is also exclusive; once that happens, later filters are not asked.
        for (CallMessageFilter filter : messageFilters) {
            if (filter.filterMessage(message) != null && filter.isExclusive()) {
                return;
            }
        }
        MessageObj messageObj = message.getMessage(message.getMessageId());
        Map<String, String> event = received.getEventData();
        // A chat message is saved to both stores before MessageUtil runs for it.
        if (received.isChatMessage()) {
            MessageStore.getInstance().saveMessages(messageObj.getGroupId(), Collections.singletonList(messageObj));
            AppDataManager.getInstance().saveMessage(messageObj);
            MessageUtil.handleMessage(Globals.getInstance(), messageObj);
        } else if (event != null && event.containsKey("eventType")) {
            // The call screen opens first. The invite is still saved and published like any other
            // event.
            if ("client.rtc.invite".equals(event.get("eventType"))) {
                onCallInvite(message, event);
            }
            BulletinManager.saveEventTopic(event);
            EventBus.getInstance().publish(message, event);
        } else {
            Log.w(TAG, "dropped message " + message.getMessageId() + " of type " + message.getMessageType());
        }
    }

    /**
     * A call for this user ({callerId, calleeId, callId, callType}): opens the call screen as the
     * callee, for the chat the invite came in (as stored, else one with the caller).
     */
    private void onCallInvite(ChatMessage message, Map<String, String> invite) {
        Log.d(TAG, "call " + invite.get("callId") + " from " + invite.get("callerId"));
        // NumberUtils.toLong yields 0 for a null or non-numeric group id.
        long chatId = NumberUtils.toLong(message.getMessage(message.getMessageId()).getGroupId());
        Group group = FriendManager.getGroupDao().getGroupByChatId(chatId);
        // With no stored group for this chat, a one-to-one group with the caller is built, using
        // the chat id as the group id too. Its name falls back to the caller id when the caller is
        // not a known friend.
        if (group == null) {
            group = new Group();
            group.groupId = chatId;
            group.chatId = chatId;
            group.userId = invite.get("callerId");
            Friend caller = FriendManager.getInstance().getFriend(group.userId);
            group.displayName = caller != null ? caller.displayName : group.userId;
            group.avatarUrl = caller != null ? caller.avatarUrl : null;
        }
        // Started from the application context rather than an activity, which is why
        // FLAG_ACTIVITY_NEW_TASK is required.
        Globals.getInstance().startActivity(new Intent(Globals.getInstance(), RTCActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("GROUP", group)
                .putExtra("CALLID", invite.get("callId"))
                .putExtra("INITIATOR", false)
                .putExtra("VOICE_ONLY", !"video".equals(invite.get("callType"))));
    }

    /**
     * The lists allow duplicates; remove takes out only the first equal entry.
     */
    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void addMessageFilter(CallMessageFilter filter) {
        messageFilters.add(filter);
    }

    public void removeMessageFilter(CallMessageFilter filter) {
        messageFilters.remove(filter);
    }

    public void addMessageResultListener(MessageResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeMessageResultListener(MessageResultListener listener) {
        resultListeners.remove(listener);
    }
}
