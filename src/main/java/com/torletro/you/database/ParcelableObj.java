package com.torletro.you.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Base of the models that Intents carry as Parcelable extras: each is parcelled as its serialized
 * form, so the copy read back is of the class that was written.
 */
public abstract class ParcelableObj implements Parcelable, Serializable {

    /**
     * Both directions go through Java serialization, so every field a subclass holds must itself
     * be Serializable, or writing the parcel fails.
     */
    public static final Parcelable.Creator<ParcelableObj> CREATOR = new Parcelable.Creator<ParcelableObj>() {
        @Override
        public ParcelableObj createFromParcel(Parcel in) {
            // The stream records the concrete class, so a PollOptionObj comes back as a
            // PollOptionObj; the cast only widens it to the base.
            return (ParcelableObj) in.readSerializable();
        }

        @Override
        public ParcelableObj[] newArray(int size) {
            return new ParcelableObj[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }
}
