package com.torletro.you.friends;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend, an official or corporate account, or (as FriendGroup) a group row of the friend list.
 * Intents carry it as a Parcelable (extras "friendObj", "originalMembers").
 */
public class Friend implements Parcelable {
    public long userId;
    /** The account's own id, present for official and corporate accounts. */
    public String id;
    public String displayName;
    /** "Corporate", "Official" or a plain user type. */
    public String userType;
    public String avatarUrl;
    public boolean hidden;

    public Friend() {
    }

    /**
     * Reads in the order writeToParcel writes. A field added to one must go to the other at the
     * same place.
     */
    protected Friend(Parcel in) {
        userId = in.readLong();
        id = in.readString();
        displayName = in.readString();
        userType = in.readString();
        avatarUrl = in.readString();
        // The boolean travels as an int: 1 for true, 0 for false.
        hidden = in.readInt() != 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return userType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(userType);
        dest.writeString(avatarUrl);
        dest.writeInt(hidden ? 1 : 0);
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            // Always makes a plain Friend, whatever subclass was written.
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
