/*
 * Dialog click listener whose handler is empty: pressing its button runs no code, and the stored
 * fragment is never read.
 */
package com.torletro.you.activity;

import android.content.DialogInterface;

class FriendFragment$17 implements DialogInterface.OnClickListener {
    final FriendFragment fragment;

    FriendFragment$17(FriendFragment friendFragment) {
        this.fragment = friendFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
