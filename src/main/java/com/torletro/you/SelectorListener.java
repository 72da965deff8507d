package com.torletro.you;

import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;

import java.util.List;

/**
 * Told when the user cancels a SelectorDialog (onCancel(), or its other name
 * onSelectionCanceled()), or picks friends and groups in it.
 */
public interface SelectorListener {
    /**
     * Forwards to onSelectionCanceled, so an implementer may override either name; overriding this
     * one without calling super skips the other.
     */
    default void onCancel() {
        onSelectionCanceled();
    }

    default void onSelectionCanceled() {
    }

    default void onSelectionAvailable(List<Friend> friends, List<Group> groups) {
    }
}
