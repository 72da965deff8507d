/*
 * Routes a tap on a child row of the friend list to a screen, chosen by the section the row's
 * group belongs to. Group rows open GroupInfoActivity, friend rows open a profile, and received or
 * sent invitation rows open FriendProfileActivity in the matching mode. Each row's data object is
 * read from the clicked view's tag, so the adapter must tag rows of each section with the matching
 * type.
 */
package com.torletro.you.activity.ulauncher;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import com.torletro.you.activity.FriendProfileActivity;
import com.torletro.you.activity.GroupInfoActivity;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.Group;
import com.torletro.you.friends.InvitationFriend;

class ChildClickListener implements OnChildClickListener {
	ChildClickListener(FriendFragment f) {
		fragment = f;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The adapter maps the visible group position to a section id; equals is used because the
		// section fields are Integer objects, not ints.
		Integer actualGroupPosition = fragment.friendListAdapter.getGroupType(groupPosition);
		if (actualGroupPosition.equals(fragment.groupSection)) { //My Groups
			Group group = (Group)v.getTag();
			
			Intent in = new Intent(fragment.getActivity(),
					GroupInfoActivity.class);
			in.putExtra("Group", group);
			fragment.startActivity(in);
		} else if (actualGroupPosition.equals(fragment.onlineFriendSection)
				|| actualGroupPosition.equals(fragment.invisibleFriendSection)
				|| actualGroupPosition.equals(fragment.offlineFriendSection)) {
			// Returning true consumes the tap, so friend rows do nothing while a search is active.
			if (fragment.friendListAdapter.isSearching()) {
				// Not handle onClick if we are doing search now
				return true;
			}
			
			Friend friend = (Friend) v.getTag();
			// The user's own entry opens the fragment's own profile view instead of the friend
			// profile screen.
			if (fragment.isMyself(friend)) {
				fragment.showMyProfile();
			} else {
				Intent in = new Intent(fragment.context,
				FriendProfileActivity.class);
				in.putExtra("friendObj", friend);
				in.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_VIEW_FRIEND.name());
				// 4, 1 and 2 are the request codes that come back to the fragment's
				// onActivityResult for the friend, received-invitation and sent-invitation
				// screens.
				fragment.startActivityForResult(in, 4);
			}

		} else if(actualGroupPosition.equals(fragment.requestInvitationSection)) { //Request Invitation
			Intent in = new Intent(fragment.context, FriendProfileActivity.class);
			InvitationFriend iFriend = (InvitationFriend)v.getTag();
			// A row whose tag is not set is ignored, but the tap is still consumed.
			if(iFriend != null) {
				in.putExtra("InvitationFriend", iFriend);
				in.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_REQUEST_INVITATION.name());
				fragment.startActivityForResult(in, 1);
			}
		} else if(actualGroupPosition.equals(fragment.sentInvitationSection)) { //Sent Invitation
			Intent in = new Intent(fragment.context, FriendProfileActivity.class);
			InvitationFriend iFriend = (InvitationFriend)v.getTag();
			if(iFriend != null) {
				in.putExtra("InvitationFriend", iFriend);
				in.putExtra("type", FriendProfileActivity.FPA_PROFILE_TYPE.PROFILE_TYPE_SENT_INVITATION.name());
				fragment.startActivityForResult(in, 2);
			}
		}
		
		// Every path returns true, even for sections not matched above, so the list never applies
		// its default child-click handling.
		return true;
	}
	
	final FriendFragment fragment;
}
