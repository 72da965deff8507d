package com.torletro.you.tracking;

/** A tap on a menu item, named by the item. */
public class ClickEvent extends TrackedEvent {
    public ClickEvent(String item) {
        super(item);
    }
}
