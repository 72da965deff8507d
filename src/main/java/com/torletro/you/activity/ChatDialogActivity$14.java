/*
 * Profile menu entry for a group dialog: it logs a "Profile" click, dismisses the menu if it is
 * open, and shows the group's profile.
 */
package com.torletro.you.activity;

import android.view.View;

import com.torletro.you.tracking.ClickEvent;
import com.torletro.you.tracking.EventTracker;

class ChatDialogActivity$14
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        EventTracker.send(new ClickEvent("Profile"));
        // The guard skips a menu that is missing or already closed.
        if(activity.menuDialog != null && activity.menuDialog.isShowing())
            activity.menuDialog.dismiss();
        activity.showGroupProfile();
    }

    ChatDialogActivity$14(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
