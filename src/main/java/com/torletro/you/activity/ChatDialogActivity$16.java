/*
 * Free-call menu entry: it logs the click and, when the dialog has a group, hides the menu and
 * starts the call activity as the initiating side of a voice-only call for that group.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.you.rtc.RTCActivity;
import com.torletro.you.tracking.ClickEvent;
import com.torletro.you.tracking.EventTracker;

class ChatDialogActivity$16
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        EventTracker.send(new ClickEvent("FreeCall"));
        // With no group the click is still logged, but the menu stays open and no call starts.
        if(activity.group != null)
        {
            activity.menuDialog.hide();
            Bundle bundle = new Bundle();
            // The group goes in as a parcelable under "GROUP"; INITIATOR and VOICE_ONLY are both
            // set to true.
            bundle.putParcelable("GROUP", activity.group);
            bundle.putBoolean("INITIATOR", true);
            bundle.putBoolean("VOICE_ONLY", true);
            Intent intent = new Intent(activity.getActivity(), RTCActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    ChatDialogActivity$16(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
