package com.torletro.you.chat;

import static org.junit.Assert.assertEquals;

import com.torletro.you.AppDataManager;
import com.torletro.you.FriendManager;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UnreadCountManagerTest {

    @Test
    public void unreadCountFollowsLastReadTime() {
        // Three text messages at 1000, 2000 and 3000 ms, plus the RTC and "9" messages below, all
        // sent no later than 3000.
        for (long time : new long[]{1000, 2000, 3000}) {
            AppDataManager.getInstance().saveMessage(MessageFactory.create("8", MessageObj.MessageType.Text, "hi", 0, new Date(time)));
        }
        AppDataManager.getInstance().saveMessage(MessageFactory.create("80", MessageObj.MessageType.RTC, "{}", 0, new Date(3000)));
        AppDataManager.getInstance().saveMessage(MessageFactory.create("9", MessageObj.MessageType.Text, "hi", 0, new Date(3000)));
        Group group = new Group();
        group.groupId = 8;
        group.chatId = 80;

        // With the last read at 1000 the count is 3. At 3000 it is 0, so a message sent exactly at
        // the read time does not count as unread.
        group.lastReadTime = 1000;
        FriendManager.getGroupHelper().update("8", group, Collections.singletonList("LastRead"));
        // Refreshed after each update, so the count below reflects the new read time.
        UnreadCountManager.getInstance().refresh(80);
        assertEquals(3, UnreadCountManager.getInstance().getUnreadCount(80));

        group.lastReadTime = 3000;
        FriendManager.getGroupHelper().update("8", group, Collections.singletonList("LastRead"));
        UnreadCountManager.getInstance().refresh(80);
        assertEquals(0, UnreadCountManager.getInstance().getUnreadCount(80));
    }
}
