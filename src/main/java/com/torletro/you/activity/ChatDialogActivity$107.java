/*
 * Item-click handler for the message list. Outside normal mode it mirrors a row's checked state
 * onto that row's selection indicator and tells the activity the selection changed.
 */
package com.torletro.you.activity;

import android.view.View;
import android.widget.AdapterView;

import com.torletro.you.viewholder.MessageViewHolder;

class ChatDialogActivity$107
    implements android.widget.AdapterView.OnItemClickListener
{

    final ChatDialogActivity activity;

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // In normal mode this handler ignores clicks.
        if(!activity.dialogMode.equals(ChatDialogActivity.ChatDialogMode.NORMAL))
        {
            MessageViewHolder holder = (MessageViewHolder)view.getTag();
            // The list view updates the checked state before calling this listener, so
            // isItemChecked already reflects the click; i is a list position with headers
            // included.
            holder.selectionIndicator.setSelected(activity.messageListView.isItemChecked(i));
            activity.onSelectionChanged();
        }
    }

    ChatDialogActivity$107(ChatDialogActivity chatdialogactivity)
    {
        activity = chatdialogactivity;
    }
}
