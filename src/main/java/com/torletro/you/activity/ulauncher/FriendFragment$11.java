/*
 * Dialog button handler that keeps the group it was built with and, on click, passes the fragment
 * and that group to FriendFragment.leaveGroup.
 */
package com.torletro.you.activity.ulauncher;

import android.content.DialogInterface;

import com.torletro.you.friends.Group;

class FriendFragment$11 implements DialogInterface.OnClickListener {
    final Group group;
    final FriendFragment fragment;

    FriendFragment$11(FriendFragment friendFragment, Group group) {
        this.fragment = friendFragment;
        this.group = group;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Whichever button is pressed, the same group is left; the button index is not checked.
        FriendFragment.leaveGroup(this.fragment, this.group);
    }
}
