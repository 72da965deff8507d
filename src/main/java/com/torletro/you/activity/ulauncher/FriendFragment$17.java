/*
 * API callback for accepting an invitation. When the status is "200" it looks up the inviting user
 * as a friend and posts a UI-thread step. That step updates the pending invitation and adds the
 * friend to the list.
 */
package com.torletro.you.activity.ulauncher;

import android.util.Log;

import com.torletro.you.friends.ApiCallback;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.InvitationFriend;

class FriendFragment$17 implements ApiCallback {
    final InvitationFriend invitation;
    final FriendFragment fragment;

    FriendFragment$17(FriendFragment friendFragment, InvitationFriend invitationFriend) {
        this.fragment = friendFragment;
        this.invitation = invitationFriend;
    }

    @Override
    public void onResult(String str, String str2, String str3, String str4) {
        if (str3 == null || !str3.equals("200")) {
            Log.e("FriendFragment", "[acceptInvite] Accept Fail");
            return;
        }
        // The new friend is the user who sent the invitation. The friend is fetched here, before
        // the UI post.
        Friend friend = this.fragment.friendCollection.getFriend(Long.toString(this.invitation.userId));
        // The friend found above is handed to the UI step through its constructor, so the UI
        // thread does not repeat the lookup.
        if (this.fragment.activity != null) {
            this.fragment.activity.runOnUiThread(new FriendFragment$17$1(this, friend));
        }
        Log.i("FriendFragment", "[acceptInvite] Accept Succees");
    }
}
