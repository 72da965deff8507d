/*
 * Add-to-home menu entry: it logs the click, hides the menu, and calls the activity's
 * home-shortcut routine.
 */
package com.torletro.you.activity;

import android.view.View;

import com.torletro.you.tracking.ClickEvent;
import com.torletro.you.tracking.EventTracker;

class ChatDialogActivity$17
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        EventTracker.send(new ClickEvent("AddToHome"));
        activity.menuDialog.hide();
        activity.addShortcutToHome();
    }

    ChatDialogActivity$17(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
