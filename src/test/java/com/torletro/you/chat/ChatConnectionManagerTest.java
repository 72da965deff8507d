/*
 * Runs the chat connection manager against a test server that is started fresh for each test, with
 * two users signed up and authenticated. Each test covers one path: sent messages landing in the
 * message store, a server-pushed event reaching the event bus, or a dropped connection being
 * reported to listeners. setUp must finish before any chat call, and tearDown disconnects both
 * managers before it stops the server.
 */
package com.torletro.you.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.stubs.server.Server;
import com.torletro.stubs.server.State;
import com.torletro.you.TestServer;
import com.torletro.you.database.MessageObj;
import com.torletro.you.event.EventBus;
import com.torletro.you.event.EventListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatConnectionManagerTest {
    Server server;
    State.User ann, bob;
    /**
     * JUnit builds a new test instance for each test, so each test gets two unused managers.
     */
    ChatConnectionManager annChat = new ChatConnectionManager(), bobChat = new ChatConnectionManager();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // signUp returns a token, and that token keys the server's token map to the user record
        // holding tempId, token and userId.
        ann = server.state.tokens.get(TestServer.signUp(server));
        bob = server.state.tokens.get(TestServer.signUp(server));
        annChat.authenticate(ann.tempId, ann.token, false, null);
        bobChat.authenticate(bob.tempId, bob.token, false, null);
    }

    @After
    public void tearDown() {
        annChat.disconnect();
        bobChat.disconnect();
        server.stop();
    }

    @Test
    public void twoUsersExchangeTextAndEachStoresWhatItReceives() throws Exception {
        State.Group group = new State.Group();
        // Math.random() of 0.5 gives 1000000 + 500000000 = 501000000, so the ids range from
        // 1000000 to just under 1001000000.
        group.groupId = String.valueOf(1000000 + (long) (Math.random() * 1e9)); // a thread no other test has used
        group.members.addAll(Arrays.asList(ann.userId, bob.userId));
        // The group goes into server state before either send, so it exists by the time the
        // messages arrive.
        server.state.groups.put(group.groupId, group);

        MessageObj hello = MessageFactory.create(group.groupId, MessageObj.MessageType.Text, "hello Bob", 0, null);
        MessageObj hi = MessageFactory.create(group.groupId, MessageObj.MessageType.Text, "hi Ann", 0, null);
        assertTrue(annChat.sendMessage(hello));
        assertTrue(bobChat.sendMessage(hi));
        // Other tests' groups may have had the same id: both messages are waited for by their ids.
        Map<String, String> stored = new HashMap<>();
        // The map is keyed by message id, so repeated passes over the store only overwrite entries
        // and never duplicate them.
        TestServer.waitFor(() -> {
            for (MessageObj message : MessageStore.getInstance().getMessages(group.groupId)) {
                stored.put(message.getMessageId(), message.getContent());
            }
            return stored.containsKey(hello.getMessageId()) && stored.containsKey(hi.getMessageId());
        });
        // The lookup is by id rather than by position, because the order in which the two messages
        // arrive is not fixed.
        assertEquals("hello Bob", stored.get(hello.getMessageId()));
        assertEquals("hi Ann", stored.get(hi.getMessageId()));
        // Both signed in, and chat, over TLS.
        Field connection = ChatConnectionManager.class.getDeclaredField("connection");
        // The field is read by name through reflection, so renaming it breaks this test at run
        // time and not at compile time.
        connection.setAccessible(true);
        assertTrue(((XMPPConnection) connection.get(annChat)).isSecureConnection());
        assertTrue(((XMPPConnection) connection.get(bobChat)).isSecureConnection());
    }

    @Test
    public void serverEventReachesEventListenerWithItsFields() throws Exception {
        // The capacity is 1: a second event before the poll makes add throw IllegalStateException
        // inside onEvent.
        final BlockingQueue<Object[]> events = new ArrayBlockingQueue<>(1);
        EventListener listener = new EventListener() {
            @Override
            public boolean onEvent(ChatMessage message, Map<String, String> event) {
                return events.add(new Object[] {message.getUserId(), event});
            }
        };
        EventBus.getInstance().register(listener);
        try {
            Map<String, String> event = new HashMap<>();
            event.put("eventType", "group.member.created");
            event.put("groupId", "77");
            event.put("userId", ann.userId);
            // The event is pushed as coming from ann to bob, so the listener is expected to see
            // ann as the message's user id.
            server.push(event, ann.userId, Collections.singletonList(bob.userId));
            // The poll returns null after 10 seconds, which would fail the test with a
            // NullPointerException on the next line.
            Object[] received = events.poll(10, TimeUnit.SECONDS);
            assertEquals(ann.userId, received[0]);
            assertEquals(event, received[1]);
        } finally {
            // EventBus is a shared instance, so unregistering here keeps this listener from
            // receiving events in later tests.
            EventBus.getInstance().unregister(listener);
        }
    }

    @Test
    public void lostConnectionIsReportedToConnectionListeners() throws Exception {
        final BlockingQueue<Object> changes = new ArrayBlockingQueue<>(4);
        // The listener is added after setUp has connected, so it records only changes caused by
        // the second sign-in.
        annChat.addConnectionListener(new ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                changes.add(isConnected);
            }

            @Override
            public void onPresenceChanged(Presence.Type presence) {
                changes.add(presence);
            }
        });
        // The same user signing in elsewhere makes the server drop this connection.
        bobChat.authenticate(ann.tempId, ann.token, false, null);
        // The queue is FIFO, so this checks that the disconnect is reported before the unavailable
        // presence.
        assertEquals(false, changes.poll(10, TimeUnit.SECONDS));
        assertEquals(Presence.Type.unavailable, changes.poll(1, TimeUnit.SECONDS));
        assertFalse(annChat.isConnected());
    }
}
