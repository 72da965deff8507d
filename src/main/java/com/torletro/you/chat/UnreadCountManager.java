package com.torletro.you.chat;

import com.torletro.you.AppDataManager;
import com.torletro.you.FriendManager;
import com.torletro.you.friends.Group;

import java.util.HashMap;
import java.util.Map;

/**
 * Unread counts by chat (or topic) id: a chat's count is the number of its messages sent after
 * the group's last-read time.
 */
public class UnreadCountManager {
    private static final UnreadCountManager instance = new UnreadCountManager();

    private final Map<Long, Integer> counts = new HashMap<>();

    public static UnreadCountManager getInstance() {
        return instance;
    }

    /** Counts the chat's unread messages again from the stored group row and messages. */
    public void refresh(long chatId) {
        Group group = FriendManager.getGroupDao().getGroupByChatId(chatId);
        int count = group == null ? 0 : AppDataManager.messageDao().countUnread(group);
        synchronized (counts) {
            counts.put(chatId, count);
        }
    }

    public void clearUnread(long id) {
        synchronized (counts) {
            counts.remove(id);
        }
    }

    public int getUnreadCount(long id) {
        synchronized (counts) {
            Integer count = counts.get(id);
            return count == null ? 0 : count;
        }
    }
}
