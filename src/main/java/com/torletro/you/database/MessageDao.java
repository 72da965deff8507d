package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.torletro.you.friends.Group;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The messages table: the chat messages of every group. */
public class MessageDao {

    /** Saves the message under its id, replacing an earlier copy. */
    public void insert(MessageObj message) {
        ContentValues values = new ContentValues();
        values.put("MessageId", message.messageId);
        values.put("GroupId", message.groupId);
        values.put("Type", message.messageType.name());
        values.put("Content", message.content);
        values.put("Seq", message.seq);
        values.put("SendTime", time(message.sendTime));
        values.put("CreatedTime", time(message.createdTime));
        values.put("SendStatus", message.sendStatus);
        values.put("Status", message.status);
        values.put("CallId", message.callId);
        DatabaseHelper.getInstance().save("messages", "MessageId", values, new ArrayList<>(values.keySet()));
        message.changed = false;
    }

    /** The group's messages (stored under its group id or chat id, as countUnread), oldest (then first saved) first. */
    public List<MessageObj> getMessages(Group group) {
        return DatabaseHelper.getInstance().list("messages", "GroupId IN (?,?)", "SendTime, rowid", MessageDao::read,
                String.valueOf(group.groupId), String.valueOf(group.chatId));
    }

    public void delete(String messageId) {
        DatabaseHelper.getInstance().getWritableDatabase().delete("messages", "MessageId=?", new String[]{messageId});
    }

    /** The stored Call message of a call, or null. */
    public MessageObj findCallRecord(String callId) {
        return DatabaseHelper.getInstance().first("messages", "Type=? AND CallId=?", MessageDao::read,
                MessageObj.MessageType.Call.name(), callId);
    }

    /**
     * How many messages of the group were sent after its last-read time. Senders store a chat's
     * messages under the group id or the chat id, so both count.
     */
    public int countUnread(Group group) {
        return (int) DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "messages",
                "GroupId IN (?,?) AND SendTime>?", new String[]{String.valueOf(group.groupId),
                        String.valueOf(group.chatId), String.valueOf(group.lastReadTime)});
    }

    private static Long time(Date date) {
        return date == null ? null : date.getTime();
    }

    private static Date date(Cursor c, String column) {
        return c.isNull(c.getColumnIndexOrThrow(column)) ? null : new Date(DatabaseHelper.number(c, column));
    }

    static MessageObj read(Cursor c) {
        MessageObj message = new MessageObj(DatabaseHelper.text(c, "MessageId"), DatabaseHelper.text(c, "GroupId"),
                MessageObj.MessageType.valueOf(DatabaseHelper.text(c, "Type")), DatabaseHelper.text(c, "Content"),
                (int) DatabaseHelper.number(c, "Seq"), date(c, "SendTime"));
        message.createdTime = date(c, "CreatedTime");
        message.sendStatus = DatabaseHelper.text(c, "SendStatus");
        message.status = DatabaseHelper.text(c, "Status");
        message.callId = DatabaseHelper.text(c, "CallId");
        return message;
    }
}
