package com.torletro.you.chat;

import com.torletro.you.database.MessageObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of each chat thread (named by its XMPP address or peer id) that this run has sent
 * or received, in order, for the chat screens. The database keeps them for later runs.
 */
public class MessageStore {
    private static final MessageStore instance = new MessageStore();

    private final Map<String, List<MessageObj>> threads = new HashMap<>();

    public static MessageStore getInstance() {
        return instance;
    }

    public synchronized void saveMessages(String thread, List<MessageObj> messages) {
        List<MessageObj> list = threads.get(thread);
        if (list == null) {
            list = new ArrayList<>();
            threads.put(thread, list);
        }
        list.addAll(messages);
    }

    public void addMessages(String thread, ArrayList<MessageObj> messages) {
        saveMessages(thread, messages);
    }

    /** A copy of the thread's messages; empty for an unknown thread. */
    public synchronized List<MessageObj> getMessages(String thread) {
        List<MessageObj> list = threads.get(thread);
        return list == null ? new ArrayList<MessageObj>() : new ArrayList<>(list);
    }
}
