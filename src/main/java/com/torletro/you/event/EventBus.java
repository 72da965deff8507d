package com.torletro.you.event;

import com.torletro.you.FriendManager;
import com.torletro.you.chat.ChatMessage;
import com.torletro.you.friends.Group;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered listener, on the publisher's thread: the server's events
 * and call signals that ChatConnectionManager receives, and the events screens make themselves.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    /**
     * Copy-on-write, so a listener may register or unregister from inside onEvent. A publish in
     * progress keeps walking the list as it was when the loop began.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    protected EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public void register(EventListener listener) {
        // A listener already present is not added twice, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    /** @return whether a listener handled the event */
    public boolean publish(ChatMessage message, Map<String, String> event) {
        boolean handled = false;
        // Every listener hears the event, even after one has handled it: |= does not stop the loop
        // early.
        for (EventListener listener : listeners) {
            handled |= listener.onEvent(message, event);
        }
        return handled;
    }

    /** Forgets a group the user has left. */
    public static void removeGroup(Group group, String groupId) {
        FriendManager.getGroupDao().delete(groupId);
    }

    /** The event "the user left the group". */
    public static Map<String, String> createEventData(String groupId, String userId) {
        Map<String, String> event = new HashMap<>();
        event.put("eventType", "group.member.leaved");
        event.put("groupId", groupId);
        event.put("userId", userId);
        return event;
    }
}
