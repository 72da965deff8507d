/*
 * Checks FriendManager's friend list and its group updates against the database behind it. An
 * official account saved as a friend counts in the friend list, while a user only added through
 * addFriend does not, though it is still stored. A group update writes only the fields named in
 * its list.
 */
package com.torletro.you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;
import com.torletro.you.utility.FriendJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FriendManagerTest {

    @Test
    public void addedOfficialAccountIsAFriendAndALookedUpUserIsNot() {
        // The reply's result object is parsed into a Friend, which is saved with both flags set.
        Friend official = FriendJsonParser.parse(FriendJsonParser.parse("{\"result\":{\"userId\":7,\"userType\":\"Official\"}}"));
        FriendManager.getInstance().saveFriend(official, true, true);
        // A second save of user 7 with a display name; that name must be what AppDataManager reads
        // back.
        FriendManager.getFriendHelper().save(FriendJsonParser.toFriend(FriendJsonParser.parse("{\"userId\":7,\"userType\":\"Official\",\"displayName\":\"News\"}")), false);
        // User 8 ends up stored, yet the friend list below stays at one, so addFriend stores a
        // user without making it a friend.
        FriendManager.getInstance().addFriend(FriendJsonParser.parseFriend(FriendJsonParser.parseJson("{\"userId\":8}")));
        // A null friend must be accepted without adding anything.
        FriendManager.getInstance().addFriend(null);

        assertEquals(1, FriendManager.getInstance().getFriends().size());
        assertEquals("News", AppDataManager.getInstance().getFriend("7").getDisplayName());
        assertEquals(8, AppDataManager.getFriendStore().findFriend("8").userId);
    }

    @Test
    public void groupUpdateWritesOnlyTheNamedFields() {
        Group group = new Group();
        group.groupId = 8;
        group.chatId = 80;
        group.draftText = "see you";
        group.lastReadTime = 1000;
        // The first update writes only draftText and lastReadTime.
        FriendManager.getGroupHelper().update("8", group, Arrays.asList("DraftText", "LastRead"));
        group.displayName = "Lunch club";
        group.draftText = "changed";
        group.lastReadTime = 2000;
        // The second update names only LastRead, so the changed draftText and the new displayName
        // must not be written.
        FriendManager.getGroupHelper().update("8", group, Arrays.asList("LastRead"));

        Group stored = FriendManager.getGroupDao().getGroupByChatId(80);
        assertEquals("see you", stored.draftText);
        assertEquals(2000, stored.lastReadTime);
        assertNull(stored.displayName);
    }
}
