/*
 * Event listener that dispatches push events to the fragment by their "eventType" string. Friend,
 * group and org-membership handlers take their ids from the event map. User-info and invite
 * handlers instead take the user id from the chat message.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.chat.ChatMessage;
import com.torletro.you.event.EventListener;

import java.util.Map;

class FriendFragment$12 implements EventListener {
    final FriendFragment fragment;

    FriendFragment$12(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public boolean onEvent(ChatMessage chatMessage, Map<String, String> map) {
        // Stays null when no chat message comes with the event, and the user-info and invite
        // handlers then receive null.
        String userId;
        Log.d("FriendFragment", "onReceive");
        if (chatMessage != null) {
            userId = chatMessage.getUserId();
        } else {
            userId = null;
        }
        // The event type is matched by exact string equality, so a type that differs only in case
        // or spelling reaches no branch.
        String str = map.get("eventType");
        // Friend events read "userId" from the map, not from the chat message.
        if (str.equals("friend.friend.created")) {
            FriendFragment.onFriendCreated(this.fragment, map.get("userId"));
        } else if (str.equals("friend.friend.deleted")) {
            FriendFragment.onFriendDeleted(this.fragment, map.get("userId"));
        } else if (str.equals("friend.friend.hided")) {
            FriendFragment.onFriendHided(this.fragment, map.get("userId"));
        } else if (str.equals("friend.friend.showed")) {
            FriendFragment.onFriendShowed(this.fragment, map.get("userId"));
        } else if (str.equals("friend.friend.blocked")) {
            this.fragment.onUserBlocked(map.get("userId"));
        } else if (str.equals("group.group.created") || str.equals("group.group.updated") || str.equals("group.member.leaved") || str.equals("group.member.created") || str.equals("group.member.deleted") || str.equals("group.admin.created") || str.equals("group.admin.deleted") || str.equals("group.display.name.updated")) {
            this.fragment.onGroupEvent(str, map.get("groupId"), map.get("userId"));
        } else if (str.equals("user.display.name.updated") || str.equals("user.status.updated") || str.equals("user.avatar.updated") || str.equals("user.coverart.updated")) {
            this.fragment.onUserInfoUpdated(userId);
        } else if (str.equals("invite.friend.created")) {
            this.fragment.onInviteCreated(userId);
        } else if (str.equals("invite.friend.accepted")) {
            this.fragment.onInviteAccepted(userId);
        } else if (str.equals("invite.friend.canceled")) {
            this.fragment.onInviteCanceled(userId);
        } else if (str.equals("invite.friend.denied")) {
            this.fragment.onInviteDenied(userId);
        } else if (str.equals("org.membership.deleted")) {
            FriendFragment.onOrgMembershipDeleted(this.fragment, map.get("userId"));
        } else if (str.equals("org.membership.created")) {
            FriendFragment.onOrgMembershipCreated(this.fragment, map.get("userId"));
        } else if (str.equals("org.membership.self.created")) {
            this.fragment.onOrgMembershipSelfChanged();
        } else if (str.equals("org.membership.self.deleted")) {
            this.fragment.onOrgMembershipSelfChanged();
        }
        // True is returned for every event, including types that match no branch and are therefore
        // ignored.
        return true;
    }
}
