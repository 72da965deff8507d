/*
 * Action-button handler for the selection modes. It gathers the checked messages from the list
 * view, then acts on the current dialog mode. Delete asks for confirmation first. Recall, forward,
 * forward photos with comment, and save to device, own album or group album run at once and return
 * to normal mode.
 */
package com.torletro.you.activity;

import android.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;

import com.torletro.U.R;

import java.util.ArrayList;
import java.util.List;

class ChatDialogActivity$104
    implements android.view.View.OnClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onClick(View view)
    {
        List list = new ArrayList();
        // Checked positions are list view positions, which count the header views before the
        // messages.
        SparseBooleanArray sparsebooleanarray = activity.messageListView.getCheckedItemPositions();
        int i = activity.messageListView.getHeaderViewsCount();
        // Adapter index j is checked at list position j + headers; with 1 header and positions 2
        // and 4 checked, messages 1 and 3 are taken. The loop stops once as many messages as
        // checked entries have been found, and it takes nothing when there are no entries.
        for(int j = 0; j < activity.messageAdapter.getCount() && sparsebooleanarray.size() > 0 && list.size() != sparsebooleanarray.size(); j++)
            if(sparsebooleanarray.get(j + i))
                list.add(activity.messageAdapter.getMessage(j));

        // Only delete asks for confirmation, and in that case the mode is reset only by the OK
        // handler.
        if(activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.DELETE))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity(), 3);
            builder.setTitle(activity.getString(R.string.delete_message_title));
            builder.setMessage(activity.getString(R.string.delete_message_content));
            builder.setPositiveButton(activity.getString(R.string.ok), new ChatDialogActivity$104$1(this, list));
            builder.setNegativeButton(activity.getString(R.string.cancel_text), new ChatDialogActivity$104$2(this));
            builder.show();
            return;
        }
        if(activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.RECALL))
        {
            // Each immediate action runs on the collected list, which may be empty, and then
            // resets to normal mode.
            activity.messageAdapter.recallMessages(list);
            activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
            return;
        }
        if(activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.FORWARD))
        {
            activity.messageAdapter.forwardMessages(list);
            activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
            return;
        }
        if(activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.FORWARD_PHOTO_WITH_COMMENT))
        {
            activity.messageAdapter.forwardPhotosWithComment(list);
            activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
            return;
        }
        if(activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.SAVETOMYDEVICE))
        {
            activity.messageAdapter.saveToMyDevice(list);
            activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
            return;
        }
        if(activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.SAVETOMYALBUM))
        {
            activity.messageAdapter.saveToMyAlbum(list);
            activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
            return;
        }
        if(activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.SAVETOGROUPABLUM))
        {
            activity.messageAdapter.saveToGroupAlbum(list);
            activity.setDialogMode(ChatDialogActivity.ChatDialogMode.NORMAL, 0);
            return;
        } else
        {
            // Any other mode, including normal, does nothing and leaves the mode unchanged.
            return;
        }
    }

    ChatDialogActivity$104(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
