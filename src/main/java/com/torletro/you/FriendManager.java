package com.torletro.you;

import com.torletro.you.database.FriendDao;
import com.torletro.you.database.GroupDao;
import com.torletro.you.database.StickerDao;
import com.torletro.you.database.TopicDao;
import com.torletro.you.friends.Friend;

import java.util.List;

/**
 * The friend side of the local data: friends, groups, stickers (and topics, which AppDataManager
 * keeps).
 */
public class FriendManager {
    /**
     * Each store is made once, and the Helper aliases return the same objects.
     */
    private static final FriendManager instance = new FriendManager();
    private static final FriendDao friendDao = new FriendDao();
    private static final GroupDao groupDao = new GroupDao();
    private static final StickerDao stickerDao = new StickerDao();

    public static FriendManager getInstance() {
        return instance;
    }

    public static FriendDao getFriendDao() {
        return friendDao;
    }

    public static FriendDao getFriendHelper() {
        return getFriendDao();
    }

    public static GroupDao getGroupDao() {
        return groupDao;
    }

    public static GroupDao getGroupHelper() {
        return getGroupDao();
    }

    public static StickerDao getStickerHelper() {
        return stickerDao;
    }

    public static StickerDao getStickerPackHelper() {
        return getStickerHelper();
    }

    /**
     * Delegates so that there is a single TopicDao, the one AppDataManager keeps.
     */
    public static TopicDao getTopicDao() {
        return AppDataManager.getTopicDao();
    }

    public List<Friend> getFriends() {
        return friendDao.getFriends();
    }

    public Friend getFriend(String userId) {
        return friendDao.getFriend(userId);
    }

    /** Keeps a user's info (the user's own, for one) so that getFriend finds it; null is ignored. */
    public void addFriend(Friend friend) {
        if (friend != null) {
            // Saved with isFriend false.
            friendDao.save(friend, false);
        }
    }

    /** Saves the friend; with overwrite false an already stored friend is left as it is. */
    public void saveFriend(Friend friend, boolean isFriend, boolean overwrite) {
        // friend must not be null here, unlike in addFriend. The id is turned into a String for
        // the getFriend lookup.
        if (overwrite || getFriend(String.valueOf(friend.userId)) == null) {
            friendDao.save(friend, isFriend);
        }
    }
}
