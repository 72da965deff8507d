/*
 * Close handler for the bottom panel: it plays the exit-to-bottom animation, makes the panel
 * invisible, and records that the panel is no longer shown.
 */
package com.torletro.you.activity;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.torletro.U.R;

class ChatDialogActivity$106
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        activity.bottomPanel.startAnimation(AnimationUtils.loadAnimation(activity.getActivity(), R.anim.exit_to_bottom));
        // 4 is View.INVISIBLE, so the panel keeps its layout space while hidden.
        activity.bottomPanel.setVisibility(4);
        activity.setBottomPanelShown(false);
    }

    ChatDialogActivity$106(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
