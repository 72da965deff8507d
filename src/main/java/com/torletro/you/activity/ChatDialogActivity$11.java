/*
 * Videos menu entry: it logs the click, hides the menu, and opens the video list for this group
 * with request code 22, so the result comes back to the activity's result handler.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.view.View;

import com.torletro.you.tracking.ClickEvent;
import com.torletro.you.tracking.EventTracker;

class ChatDialogActivity$11
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        EventTracker.send(new ClickEvent("Videos"));
        // The menu is hidden, not dismissed, so the same dialog object stays around and can be
        // shown again.
        activity.menuDialog.hide();
        Intent intent = new Intent(activity.getActivity(), VideoListActivity.class);
        intent.putExtra("Group", activity.group);
        activity.startActivityForResult(intent, 22);
    }

    ChatDialogActivity$11(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
