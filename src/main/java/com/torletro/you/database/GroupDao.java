package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torletro.you.friends.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chat_groups table: each chat group's info, draft text and last-read time. */
public class GroupDao {

    /**
     * Writes the named fields of the group ("DraftText", "LastRead", ...) into its row, with its
     * chat id, which finds the row from the chat side.
     */
    public void update(String groupId, Group group, List<String> fields) {
        ContentValues values = new ContentValues();
        values.put("GroupId", groupId);
        values.put("ChatId", group.chatId);
        values.put("UserId", group.userId);
        values.put("Jid", group.jid);
        values.put("DisplayName", group.displayName);
        values.put("AvatarUrl", group.avatarUrl);
        values.put("AlbumId", group.albumId);
        values.put("Type", group.type);
        values.put("isModerated", group.moderated);
        values.put("DraftText", group.draftText);
        values.put("LastRead", group.lastReadTime);
        List<String> columns = new ArrayList<>(fields);
        columns.add("ChatId");
        DatabaseHelper.getInstance().save("chat_groups", "GroupId", values, columns);
    }

    /** Keeps the group's info from the server; its stored draft and last-read time stay. */
    public void save(Group group) {
        update(String.valueOf(group.groupId), group,
                Arrays.asList("UserId", "Jid", "DisplayName", "AvatarUrl", "AlbumId", "Type", "isModerated"));
    }

    public void delete(String groupId) {
        DatabaseHelper.getInstance().getWritableDatabase().delete("chat_groups", "GroupId=?", new String[]{groupId});
    }

    public Group getGroupByChatId(long chatId) {
        return DatabaseHelper.getInstance().first("chat_groups", "ChatId=?", GroupDao::read, String.valueOf(chatId));
    }

    /** Every stored group, by name. */
    public List<Group> getGroups() {
        return DatabaseHelper.getInstance().list("chat_groups", null, "DisplayName", GroupDao::read);
    }

    static Group read(Cursor c) {
        Group group = new Group();
        group.groupId = DatabaseHelper.number(c, "GroupId");
        group.chatId = DatabaseHelper.number(c, "ChatId");
        group.userId = DatabaseHelper.text(c, "UserId");
        group.jid = DatabaseHelper.text(c, "Jid");
        group.displayName = DatabaseHelper.text(c, "DisplayName");
        group.avatarUrl = DatabaseHelper.text(c, "AvatarUrl");
        group.albumId = DatabaseHelper.text(c, "AlbumId");
        group.type = DatabaseHelper.text(c, "Type");
        group.moderated = DatabaseHelper.flag(c, "isModerated");
        group.draftText = DatabaseHelper.text(c, "DraftText");
        group.lastReadTime = DatabaseHelper.number(c, "LastRead");
        return group;
    }
}
