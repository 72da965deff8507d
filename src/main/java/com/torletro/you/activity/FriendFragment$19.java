/*
 * Handles the server reply to cancelling a sent invitation. A "200" status marks invitations as
 * changed in the global state. If the fragment still has its activity, it then posts
 * FriendFragment$19$1 to the UI thread to drop the row. Any other status only logs a failure.
 */
package com.torletro.you.activity;

import android.util.Log;

import com.torletro.you.Globals;
import com.torletro.you.friends.InvitationFriend;
import com.torletro.you.friends.RequestCallback;

class FriendFragment$19 implements RequestCallback {
    final FriendFragment fragment;
    final InvitationFriend friend;

    FriendFragment$19(FriendFragment friendFragment, InvitationFriend invitationFriend) {
        this.fragment = friendFragment;
        this.friend = invitationFriend;
    }

    @Override
    public void onResponse(String id, String action, String statusCode, String resp) {
        if (statusCode == null || !statusCode.equals("200")) {
            Log.e("FriendFragment", "[cancelInvite] Cancel Invitation Fail");
            return;
        }
        Globals.getInstance().setInvitationChanged(true);
        // Without the activity there is no UI thread to post to, so the row stays while the global
        // flag is still set.
        if (this.fragment.activity != null) {
            this.fragment.activity.runOnUiThread(new FriendFragment$19$1(this));
        }
        Log.i("FriendFragment", "[cancelInvite] Cancel Invitation Succees");
    }
}
