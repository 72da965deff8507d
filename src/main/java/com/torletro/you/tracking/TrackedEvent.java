package com.torletro.you.tracking;

/** A user action that EventTracker records: its name and an optional value. */
public class TrackedEvent {
    final String name;
    final String value;

    public TrackedEvent(String name) {
        this(name, null);
    }

    public TrackedEvent(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? name : name + ": " + value;
    }
}
