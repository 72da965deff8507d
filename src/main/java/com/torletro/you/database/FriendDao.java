package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends table: every user whose info the app has, keyed by user id. isFriend marks the ones
 * on the user's friend list.
 */
public class FriendDao {

    /** Saves the friend's info; isFriend true puts it on the friend list, false leaves that mark as it is. */
    public void save(Friend friend, boolean isFriend) {
        ContentValues values = new ContentValues();
        values.put("UserId", friend.userId);
        values.put("Id", friend.id);
        values.put("DisplayName", friend.displayName);
        values.put("UserType", friend.userType);
        values.put("AvatarUrl", friend.avatarUrl);
        values.put("isHidden", friend.hidden);
        if (isFriend) {
            values.put("isFriend", true);
        }
        DatabaseHelper.getInstance().save("friends", "UserId", values, new ArrayList<>(values.keySet()));
    }

    /** Takes the user off the friend list; the user's info stays. */
    public void removeFriend(String userId) {
        ContentValues values = new ContentValues();
        values.put("isFriend", false);
        DatabaseHelper.getInstance().getWritableDatabase().update("friends", values, "UserId=?", new String[] {userId});
    }

    public List<Friend> getFriends() {
        return DatabaseHelper.getInstance().list("friends", "isFriend=1", null, FriendDao::read);
    }

    public Friend getFriend(String userId) {
        return DatabaseHelper.getInstance().first("friends", "UserId=?", FriendDao::read, userId);
    }

    public Friend findFriend(String userId) {
        return getFriend(userId);
    }

    static Friend read(Cursor c) {
        Friend friend = new Friend();
        friend.userId = DatabaseHelper.number(c, "UserId");
        friend.id = DatabaseHelper.text(c, "Id");
        friend.displayName = DatabaseHelper.text(c, "DisplayName");
        friend.userType = DatabaseHelper.text(c, "UserType");
        friend.avatarUrl = DatabaseHelper.text(c, "AvatarUrl");
        friend.hidden = DatabaseHelper.flag(c, "isHidden");
        return friend;
    }
}
