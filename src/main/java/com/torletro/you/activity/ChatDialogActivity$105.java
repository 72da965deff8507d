/*
 * Cancel handler for the selection modes; it returns the dialog to normal mode with argument 0, as
 * the action handlers do when they finish.
 */
package com.torletro.you.activity;

import android.view.View;

class ChatDialogActivity$105
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
    }

    ChatDialogActivity$105(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
