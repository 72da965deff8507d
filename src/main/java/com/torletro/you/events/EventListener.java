package com.torletro.you.events;

/** The EventListener under the package name one screen imports. */
public interface EventListener extends com.torletro.you.event.EventListener {
}
