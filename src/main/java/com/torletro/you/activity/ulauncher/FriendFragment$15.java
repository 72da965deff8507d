/*
 * API callback for cancelling an invitation. When the status is "200" it marks data for refresh
 * and posts the list update to the UI thread. Any other status is only logged.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.Globals;
import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.InvitationFriend;

class FriendFragment$15 implements ApiCallback {
    final InvitationFriend invitation;
    final FriendFragment fragment;

    FriendFragment$15(FriendFragment friendFragment, InvitationFriend invitationFriend) {
        this.fragment = friendFragment;
        this.invitation = invitationFriend;
    }

    @Override
    public void onResult(String str, String str2, String str3, String str4) {
        if (str3 == null || !str3.equals("200")) {
            Log.e("FriendFragment", "[cancelInvite] Cancel Invitation Fail");
            return;
        }
        // The refresh flag is set even when no activity is attached, so a later load can still
        // pick up the change.
        Globals.getInstance().setNeedRefresh(true);
        // Adapter changes must run on the UI thread; when the fragment has no activity, the list
        // is left as it is.
        if (this.fragment.activity != null) {
            this.fragment.activity.runOnUiThread(new FriendFragment$15$1(this));
        }
        Log.i("FriendFragment", "[cancelInvite] Cancel Invitation Succees");
    }
}
