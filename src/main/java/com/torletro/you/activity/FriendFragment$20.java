/*
 * Handles the server reply to declining a received friend request. On status "200" it posts
 * FriendFragment$20$1 to the activity's UI thread to drop the row and update the badge, then logs
 * success. Any other status logs a failure and changes nothing.
 */
package com.torletro.you.activity;

import android.util.Log;

import com.torletro.you.friends.InvitationFriend;
import com.torletro.you.friends.RequestCallback;

class FriendFragment$20 implements RequestCallback {
    final FriendFragment fragment;
    final InvitationFriend friend;

    FriendFragment$20(FriendFragment friendFragment, InvitationFriend invitationFriend) {
        this.fragment = friendFragment;
        this.friend = invitationFriend;
    }

    @Override
    public void onResponse(String id, String action, String statusCode, String resp) {
        if (statusCode == null || !statusCode.equals("200")) {
            Log.e("FriendFragment", "[declineInvite] Decline Fail");
            return;
        }
        if (this.fragment.activity != null) {
            this.fragment.activity.runOnUiThread(new FriendFragment$20$1(this));
        }
        Log.i("FriendFragment", "[declineInvite] Decline Succees");
    }
}
