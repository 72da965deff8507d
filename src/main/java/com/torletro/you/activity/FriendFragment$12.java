/*
 * Sends each incoming event to a fragment handler chosen by the "eventType" entry of the event
 * map. Friend-created, user-profile and invitation events take their subject from the chat
 * context's sender id, which is null when no context is given. Delete, hide, show, block and
 * membership events read the "userId" entry instead. The eight group event kinds share one handler
 * that gets the type with "groupId" and "userId". Unknown types are ignored.
 */
package com.torletro.you.activity;

import android.util.Log;

import com.torletro.you.chat.ChatContext;
import com.torletro.you.event.EventListener;

import java.util.Map;

class FriendFragment$12 implements EventListener {
    final FriendFragment fragment;

    FriendFragment$12(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public boolean onReceive(ChatContext chatContext, Map<String, String> eventMap) {
        Log.d("FriendFragment", "onReceive");
        String senderId = null;
        if (chatContext != null) {
            senderId = chatContext.getSenderId();
        }
        // The map must hold "eventType"; if that entry is missing, the equals calls below throw on
        // null.
        String eventType = eventMap.get("eventType");
        if (eventType.equals("friend.friend.created")) {
            this.fragment.handleFriendCreated(senderId);
        } else if (eventType.equals("friend.friend.deleted")) {
            this.fragment.handleFriendDeleted(eventMap.get("userId"));
        } else if (eventType.equals("friend.friend.hided")) {
            this.fragment.handleFriendHidden(eventMap.get("userId"));
        } else if (eventType.equals("friend.friend.showed")) {
            this.fragment.handleFriendShown(eventMap.get("userId"));
        } else if (eventType.equals("friend.friend.blocked")) {
            this.fragment.handleFriendBlocked(eventMap.get("userId"));
        } else if (eventType.equals("group.group.created") || eventType.equals("group.group.updated") || eventType.equals("group.member.leaved") || eventType.equals("group.member.created") || eventType.equals("group.member.deleted") || eventType.equals("group.admin.created") || eventType.equals("group.admin.deleted") || eventType.equals("group.display.name.updated")) {
            this.fragment.handleGroupEvent(eventType, eventMap.get("groupId"), eventMap.get("userId"));
        } else if (eventType.equals("user.display.name.updated") || eventType.equals("user.status.updated") || eventType.equals("user.avatar.updated") || eventType.equals("user.coverart.updated")) {
            this.fragment.handleUserUpdated(senderId);
        } else if (eventType.equals("invite.friend.created")) {
            this.fragment.handleInviteCreated(senderId);
        } else if (eventType.equals("invite.friend.accepted")) {
            this.fragment.handleInviteAccepted(senderId);
        } else if (eventType.equals("invite.friend.canceled")) {
            this.fragment.handleInviteCanceled(senderId);
        } else if (eventType.equals("invite.friend.denied")) {
            this.fragment.handleInviteDenied(senderId);
        } else if (eventType.equals("org.membership.deleted")) {
            this.fragment.handleMembershipDeleted(eventMap.get("userId"));
        } else if (eventType.equals("org.membership.created")) {
            this.fragment.handleMembershipCreated(eventMap.get("userId"));
        } else if (eventType.equals("org.membership.self.created")) {
            // Both self membership events, created and deleted, lead to the same handler with no
            // arguments.
            this.fragment.handleSelfMembershipChanged();
        } else if (eventType.equals("org.membership.self.deleted")) {
            this.fragment.handleSelfMembershipChanged();
        }
        // Returns true for every event, whether or not a handler matched.
        return true;
    }
}
