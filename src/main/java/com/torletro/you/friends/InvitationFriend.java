/*
 * Holds one friend invitation and carries it between screens as a Parcelable. The parcel
 * constructor reads the four fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds each instance through that constructor.
 */
package com.torletro.you.friends;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend invitation, sent or received: id is the invitation's id, userId the other user's.
 */
public class InvitationFriend implements Parcelable {
    public long id;
    public long userId;
    public String displayName;
    public String avatarUrl;

    public InvitationFriend() {
    }

    /**
     * The read order must match writeToParcel: two longs, then two strings. Swapping the first two
     * reads would silently exchange id and userId, with no error.
     */
    protected InvitationFriend(Parcel in) {
        id = in.readLong();
        userId = in.readLong();
        displayName = in.readString();
        avatarUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(userId);
        dest.writeString(displayName);
        dest.writeString(avatarUrl);
    }

    public static final Creator<InvitationFriend> CREATOR = new Creator<InvitationFriend>() {
        @Override
        public InvitationFriend createFromParcel(Parcel in) {
            return new InvitationFriend(in);
        }

        @Override
        public InvitationFriend[] newArray(int size) {
            return new InvitationFriend[size];
        }
    };
}
