/*
 * Dialog click listener that asks the fragment to leave the group captured at construction; the
 * pressed button, given by which, is ignored.
 */
package com.torletro.you.activity;

import android.content.DialogInterface;

import com.torletro.you.friends.Group;

class FriendFragment$16 implements DialogInterface.OnClickListener {
    final FriendFragment fragment;
    final Group group;

    FriendFragment$16(FriendFragment friendFragment, Group group) {
        this.fragment = friendFragment;
        this.group = group;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.fragment.leaveGroup(this.group);
    }
}
