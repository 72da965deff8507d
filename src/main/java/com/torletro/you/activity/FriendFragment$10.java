/*
 * Routes a tap on a child row of the expandable friend list to a screen chosen by the view type of
 * the row's group. The row's view tag carries the object to open: a Group opens group info, a
 * Friend opens its profile, and an InvitationFriend opens the profile in request or
 * sent-invitation mode. Profile screens are started for a result with request codes 4 for friends,
 * 1 for received requests and 2 for sent invitations.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.InvitationFriend;

class FriendFragment$10 implements ExpandableListView.OnChildClickListener {
    final FriendFragment fragment;

    FriendFragment$10(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The group position, not the child position, decides the view type, so every child under
        // one header is handled the same way.
        Integer viewType = this.fragment.adapter.getGroupType(Integer.valueOf(groupPosition));
        if (viewType.equals(this.fragment.groupViewType)) {
            Group group = (Group) v.getTag();
            Intent i = new Intent(this.fragment.getActivity(), GroupInfoActivity.class);
            i.putExtra("Group", group);
            this.fragment.startActivity(i);
        } else if (viewType.equals(this.fragment.friendViewType)
                || viewType.equals(this.fragment.corporateViewType)
                || viewType.equals(this.fragment.groupFriendViewType)) {
            // In edit mode a tap on a friend row opens nothing.
            if (!this.fragment.adapter.isEditMode()) {
                Friend friend = (Friend) v.getTag();
                // A friend that the fragment counts as a friend group is not opened; the fragment
                // shows its restricted notice instead.
                if (this.fragment.isFriendGroup(friend)) {
                    this.fragment.showRestrictedFriend();
                } else {
                    Intent intent = new Intent(this.fragment.activity, FriendProfileActivity.class);
                    intent.putExtra("friendObj", friend);
                    intent.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_VIEW_FRIEND.name());
                    this.fragment.startActivityForResult(intent, 4);
                }
            }
        } else if (viewType.equals(this.fragment.requestInviteViewType)) {
            Intent intent1 = new Intent(this.fragment.activity, FriendProfileActivity.class);
            InvitationFriend ivt = (InvitationFriend) v.getTag();
            // A row without an invitation tag opens nothing.
            if (ivt != null) {
                intent1.putExtra("InvitationFriend", ivt);
                intent1.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_REQUEST_INVITATION.name());
                this.fragment.startActivityForResult(intent1, 1);
            }
        } else if (viewType.equals(this.fragment.sentInviteViewType)) {
            Intent intent2 = new Intent(this.fragment.activity, FriendProfileActivity.class);
            InvitationFriend ivtSent = (InvitationFriend) v.getTag();
            if (ivtSent != null) {
                intent2.putExtra("InvitationFriend", ivtSent);
                intent2.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_SENT_INVITATION.name());
                this.fragment.startActivityForResult(intent2, 2);
            }
        }
        // Always reports the click as consumed, even when no branch matched the view type.
        return true;
    }
}
