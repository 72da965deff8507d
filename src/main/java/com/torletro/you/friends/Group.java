package com.torletro.you.friends;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat group (or a one-to-one chat, whose userId is the peer's). Intents carry it as extra
 * "Group".
 */
public class Group implements Parcelable {
    public long groupId;
    public long chatId;
    /** The peer's user id of a one-to-one chat. */
    public String userId;
    /** The XMPP address of the group's message thread. */
    public String jid;
    public String displayName;
    public String avatarUrl;
    /** The group's album, where its attachments are uploaded. */
    public String albumId;
    /** "Small", "Community", ... */
    public String type;
    public boolean moderated;
    public long lastReadTime;
    /** The unsent text of the group's chat input. */
    public String draftText;

    public Group() {
    }

    /**
     * Same order as writeToParcel: the two must change together, or the fields after the change
     * read each other's values.
     */
    protected Group(Parcel in) {
        groupId = in.readLong();
        chatId = in.readLong();
        userId = in.readString();
        jid = in.readString();
        displayName = in.readString();
        avatarUrl = in.readString();
        albumId = in.readString();
        type = in.readString();
        // The boolean travels as an int: 1 for true, 0 for false.
        moderated = in.readInt() != 0;
        lastReadTime = in.readLong();
        // The unsent chat text travels with the group from screen to screen.
        draftText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(groupId);
        dest.writeLong(chatId);
        dest.writeString(userId);
        dest.writeString(jid);
        dest.writeString(displayName);
        dest.writeString(avatarUrl);
        dest.writeString(albumId);
        dest.writeString(type);
        dest.writeInt(moderated ? 1 : 0);
        dest.writeLong(lastReadTime);
        dest.writeString(draftText);
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild a Group from an Intent.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
