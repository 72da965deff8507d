/*
 * Dialog button listener bound to one Group; any button press hands that group to the fragment's
 * onGroupConfirmed, whatever dialog or button fired.
 */
package com.torletro.you.activity.ulauncher;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.torletro.you.friends.Group;

class GroupConfirmDialogListener implements OnClickListener {
	GroupConfirmDialogListener(FriendFragment f, Group g) {
		fragment = f;
		group = g;
	}
	
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		fragment.onGroupConfirmed(group);
	}
	
	final Group group;
	final FriendFragment fragment;
}
