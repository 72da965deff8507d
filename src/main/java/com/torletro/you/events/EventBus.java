package com.torletro.you.events;

/** The EventBus under the package name one screen imports. */
public class EventBus extends com.torletro.you.event.EventBus {
    private EventBus() {
    }
}
