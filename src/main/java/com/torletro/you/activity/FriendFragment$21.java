/*
 * Handles the server reply to accepting a friend request. On status "200" it looks up the new
 * friend in the fragment's friend repository, using the inviter's user id as a string. It then
 * posts FriendFragment$21$1 with that friend to the UI thread to move the row from requests to
 * friends.
 */
package com.torletro.you.activity;

import android.util.Log;

import com.torletro.you.friends.Friend;
import com.torletro.you.friends.InvitationFriend;
import com.torletro.you.friends.RequestCallback;

class FriendFragment$21 implements RequestCallback {
    final FriendFragment fragment;
    final InvitationFriend friend;

    FriendFragment$21(FriendFragment friendFragment, InvitationFriend invitationFriend) {
        this.fragment = friendFragment;
        this.friend = invitationFriend;
    }

    @Override
    public void onResponse(String id, String action, String statusCode, String resp) {
        if (statusCode == null || !statusCode.equals("200")) {
            Log.e("FriendFragment", "[acceptInvite] Accept Fail");
            return;
        }
        // The lookup runs on the thread that delivers the reply, before posting, so the UI task
        // receives the friend already resolved.
        Friend newFriend = this.fragment.friendRepository.findFriend(Long.toString(this.friend.userId));
        if (this.fragment.activity != null) {
            this.fragment.activity.runOnUiThread(new FriendFragment$21$1(this, newFriend));
        }
        Log.i("FriendFragment", "[acceptInvite] Accept Succees");
    }
}
