package com.torletro.you.event;

/** The name some screens give the EventBus. */
public class EventCenter extends EventBus {
    /**
     * Private, so nothing makes an EventCenter; getInstance still answers the one EventBus.
     */
    private EventCenter() {
    }
}
