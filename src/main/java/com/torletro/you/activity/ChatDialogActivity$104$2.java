/*
 * Cancel button of the delete confirmation. It does nothing more, so the dialog closes and the
 * selection mode stays as it was.
 */
package com.torletro.you.activity;

import android.content.DialogInterface;

class ChatDialogActivity$104$2
    implements android.content.DialogInterface.OnClickListener
{

    final ChatDialogActivity$104 parent;

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
    }

    ChatDialogActivity$104$2(ChatDialogActivity$104 listener)
    {
        parent = listener;
    }
}
