/*
 * Carries a breakout room's name and participant count through a Parcel, so that rooms can travel
 * in an Intent extra.
 */
package com.torletro.meeting.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A breakout room of a meeting, as the "BreakOutRoomList" extra carries it. */
public class BreakoutRoom implements Parcelable {
    public String name;
    /** The number of participants in the room. */
    public int size;

    public BreakoutRoom(String name, int size) {
        this.name = name;
        this.size = size;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, string first and then int. Changing
     * one order without the other garbles both fields.
     */
    protected BreakoutRoom(Parcel in) {
        name = in.readString();
        size = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(size);
    }

    /**
     * Android finds this field by name to rebuild rooms, or arrays of them, from a Parcel.
     */
    public static final Creator<BreakoutRoom> CREATOR = new Creator<BreakoutRoom>() {
        @Override
        public BreakoutRoom createFromParcel(Parcel in) {
            return new BreakoutRoom(in);
        }

        @Override
        public BreakoutRoom[] newArray(int size) {
            return new BreakoutRoom[size];
        }
    };
}
