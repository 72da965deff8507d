package com.torletro.stubs.server;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The server stand-in's side of XMPP (prosody, see stubs/xmpp): creates each user's account
 * (name = the user's tempId, password = the newest token), sends pushed events, and relays each
 * chat message a client sends it (property "groupId") to the group's other members, adding the
 * property "senderId". Without a reachable XMPP server it logs and the HTTP calls still answer.
 */
public class Relay {
    private final String host;
    private final int port;
    public final String domain;
    private final String name;
    private XMPPConnection connection;
    private Server server;

    public Relay(String host, int port, String domain, String name) {
        this.host = host;
        this.port = port;
        this.domain = domain;
        this.name = name;
    }

    /** The address clients send their chat messages to. */
    public String jid() {
        return name + "@" + domain;
    }

    private XMPPConnection open() throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        return c;
    }

    void start(Server server) {
        this.server = server;
        try {
            connection = open();
            try {
                new AccountManager(connection).createAccount(name, name);
            } catch (XMPPException exists) {
                // made by an earlier run
            }
            connection.login(name, name, "relay");
            connection.addPacketListener(this::relay, new PacketTypeFilter(Message.class));
        } catch (XMPPException e) {
            System.err.println("[server stand-in] XMPP relay off: " + e);
            connection = null;
        }
    }

    void stop() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    void createAccount(String user, String password) {
        try {
            XMPPConnection c = open();
            try {
                new AccountManager(c).createAccount(user, password);
            } finally {
                c.disconnect();
            }
        } catch (XMPPException e) {
            System.err.println("[server stand-in] XMPP account " + user + " not created: " + e);
        }
    }

    void changePassword(String user, String oldPassword, String newPassword) {
        try {
            XMPPConnection c = open();
            try {
                c.login(user, oldPassword, "server");
                c.getAccountManager().changePassword(newPassword);
            } finally {
                c.disconnect();
            }
        } catch (XMPPException e) {
            System.err.println("[server stand-in] XMPP password of " + user + " not changed: " + e);
        }
    }

    /** Sends body to user (a tempId) with the given message's properties and senderId. */
    void send(String user, String body, Message original, String senderId) {
        if (connection == null) {
            return;
        }
        Message message = new Message(user + "@" + domain, Message.Type.chat);
        message.setBody(body);
        if (original != null) {
            for (String property : original.getPropertyNames()) {
                message.setProperty(property, original.getProperty(property));
            }
        }
        if (senderId != null) {
            message.setProperty("senderId", senderId);
        }
        connection.sendPacket(message);
    }

    private void relay(Packet packet) {
        Message message = (Message) packet;
        if (message.getType() == Message.Type.error) {
            return;
        }
        String tempId = StringUtils.parseName(message.getFrom());
        synchronized (server.state) {
            State.Group group = server.state.groups.get(String.valueOf(message.getProperty("groupId")));
            for (State.User sender : server.state.users.values()) {
                if (sender.tempId.equals(tempId) && group != null && group.members.contains(sender.userId)) {
                    for (String member : group.members) {
                        State.User user = server.state.users.get(member);
                        if (user != null && user != sender) {
                            send(user.tempId, message.getBody(), message, sender.userId);
                        }
                    }
                }
            }
        }
    }
}
