/*
 * Request callback for a friend lookup. On a "200" status it parses the body into a friend, saves
 * it, and posts the avatar load onto the UI thread. A null or any other status is only logged.
 */
package com.torletro.you.activity;

import android.util.Log;
import android.widget.ImageView;

import com.torletro.you.FriendManager;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.RequestCallback;
import com.torletro.you.utility.FriendJsonParser;

class ChatDialogActivity$101
    implements RequestCallback
{

    final ChatDialogActivity activity;
    final ImageView avatarView;

    @Override
    public void onResponse(String s, String s1, String s2, String s3)
    {
        // The third argument carries the status code and the fourth the response body.
        if (s2 == null)
        {
            Log.d("ChatDialogActivity", "Response is null");
        } else
        if (!s2.equals("200"))
        {
            Log.d("ChatDialogActivity", (new StringBuilder()).append("statusCode=").append(s2).toString());
        } else
        {
            // Nothing here catches an exception thrown while parsing or saving the friend.
            Friend friend = FriendJsonParser.toFriend(FriendJsonParser.parse(s3));
            FriendManager.getFriendHelper().save(friend, false);
            activity.getActivity().runOnUiThread(new ChatDialogActivity$101$1(this, friend));
        }
    }

    ChatDialogActivity$101(ChatDialogActivity chatdialogactivity, ImageView imageview)
    {
        activity = chatdialogactivity;
        avatarView = imageview;
    }
}
