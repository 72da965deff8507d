/*
 * Loads the fetched friend's avatar into the parent's image view; it is posted to the UI thread
 * because it touches a view.
 */
package com.torletro.you.activity;

import com.torletro.you.friends.Friend;
import com.torletro.you.utility.LoadImageUtils;

class ChatDialogActivity$101$1
    implements Runnable
{

    final ChatDialogActivity$101 parent;
    final Friend f;

    @Override
    public void run()
    {
        LoadImageUtils.loadAvatar(parent.activity, f, parent.avatarView);
    }

    ChatDialogActivity$101$1(ChatDialogActivity$101 callback, Friend friend)
    {
        parent = callback;
        f = friend;
    }
}
