/*
 * API callback for declining an invitation. When the status is "200" it posts to the UI thread a
 * step that updates the pending filter and the friend badge. Unlike cancelling, it sets no refresh
 * flag.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.InvitationFriend;

class FriendFragment$16 implements ApiCallback {
    final InvitationFriend invitation;
    final FriendFragment fragment;

    FriendFragment$16(FriendFragment friendFragment, InvitationFriend invitationFriend) {
        this.fragment = friendFragment;
        this.invitation = invitationFriend;
    }

    @Override
    public void onResult(String str, String str2, String str3, String str4) {
        if (str3 == null || !str3.equals("200")) {
            Log.e("FriendFragment", "[declineInvite] Decline Fail");
            return;
        }
        // Without an attached activity the decline succeeds on the server, but the list and badge
        // are not updated.
        if (this.fragment.activity != null) {
            this.fragment.activity.runOnUiThread(new FriendFragment$16$1(this));
        }
        Log.i("FriendFragment", "[declineInvite] Decline Succees");
    }
}
