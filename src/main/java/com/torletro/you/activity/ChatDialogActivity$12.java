/*
 * Forums menu entry: it logs the click, dismisses the menu if it is open, clears the input panel,
 * and switches to the Bulletins tab.
 */
package com.torletro.you.activity;

import android.view.View;

import com.torletro.you.tracking.ClickEvent;
import com.torletro.you.tracking.EventTracker;

class ChatDialogActivity$12
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        EventTracker.send(new ClickEvent("Forums"));
        // The null and showing checks let this run when the menu was never built or is already
        // closed.
        if(activity.menuDialog != null && activity.menuDialog.isShowing())
            activity.menuDialog.dismiss();
        activity.resetInputPanel();
        activity.switchTab(ChatDialogActivity.Tab.Bulletins, true);
    }

    ChatDialogActivity$12(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
