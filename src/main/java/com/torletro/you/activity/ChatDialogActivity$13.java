/*
 * Opens the DinBenDon list for the current group after hiding the menu. The list is started
 * without a request code, so no result comes back, and no click event is logged.
 */
package com.torletro.you.activity;

import android.content.Intent;
import android.view.View;

import com.torletro.you.dinbendon.DinBenDonListActivity;

class ChatDialogActivity$13
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        activity.menuDialog.hide();
        Intent intent = new Intent(activity.getActivity(), DinBenDonListActivity.class);
        intent.putExtra("Group", activity.group);
        activity.startActivity(intent);
    }

    ChatDialogActivity$13(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
