/*
 * Positive button of the delete confirmation: it deletes the messages captured when the dialog was
 * built, then returns the chat to normal mode.
 */
package com.torletro.you.activity;

import android.content.DialogInterface;

import java.util.List;

class ChatDialogActivity$104$1
    implements android.content.DialogInterface.OnClickListener
{

    final ChatDialogActivity$104 parent;
    /**
     * The selection is taken when the action button is clicked and is not read again when OK is
     * pressed.
     */
    final List selectedMessage;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        parent.activity.messageAdapter.deleteMessages(selectedMessage);
        parent.activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
    }

    ChatDialogActivity$104$1(ChatDialogActivity$104 listener, List list)
    {
        parent = listener;
        selectedMessage = list;
    }
}
