/*
 * Profile menu entry that shows the member profile. It logs the same "Profile" event name as the
 * group-profile entry, then dismisses the menu if it is open.
 */
package com.torletro.you.activity;

import android.view.View;

import com.torletro.you.tracking.ClickEvent;
import com.torletro.you.tracking.EventTracker;

class ChatDialogActivity$15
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
        activity.showMemberProfile();
    }

    ChatDialogActivity$15(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
