/*
 * Message result listener that claims results for this dialog's group and defers the work to the
 * UI thread, where the adapter and views can be touched.
 */
package com.torletro.you.activity;

import com.torletro.you.chat.MessageResultListener;
import com.torletro.you.database.MessageObj;

class ChatDialogActivity$100
    implements MessageResultListener
{

    final ChatDialogActivity activity;

    @Override
    public boolean onMessageResult(boolean flag, final MessageObj theJob)
    {
        boolean flag1;
        // only messages of the group shown in this dialog are handled here
        if(!String.valueOf(activity.group.groupId).equals(theJob.getGroupId()))
        {
            flag1 = false;
        } else
        {
            activity.getActivity().runOnUiThread(new ChatDialogActivity$100$1(this, flag, theJob));
            // True is returned as soon as the work is posted, before it has run.
            flag1 = true;
        }
        return flag1;
    }

    ChatDialogActivity$100(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
