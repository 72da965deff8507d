/*
 * Background task that writes the dialog's group record, passing a list of the field names that
 * changed: the draft text when asked, and the read time of the newest loaded message. It then
 * refreshes the unread count for the group's chat.
 */
package com.torletro.you.activity;

import android.os.AsyncTask;

import com.torletro.you.FriendManager;
import com.torletro.you.chat.UnreadCountManager;

import java.util.ArrayList;
import java.util.List;

class ChatDialogActivity$10 extends AsyncTask
{

    final ChatDialogActivity activity;
    /**
     * When true, "DraftText" is added to the fields written.
     */
    final boolean saveDraft;

    @Override
    protected Object doInBackground(Object aobj[])
    {
        // AsyncTask passes an untyped array; the cast hands it to the typed worker below.
        return updateLastRead((Void[])aobj);
    }

    protected Void updateLastRead(Void avoid[])
    {
        Thread.currentThread().setName("updateLastRead");
        // Field names passed to the group helper; it can stay empty, and the update call is still
        // made.
        List<String> arraylist = new ArrayList<>();
        if (saveDraft)
        {
            arraylist.add("DraftText");
        }
        // Skipped when there is no adapter or no message, so lastReadTime keeps its old value and
        // "LastRead" is not listed.
        if (activity.messageAdapter != null && activity.messageAdapter.getMessageCount() > 0)
        {
            // The last-read time is the send time of the last loaded message, at index count - 1;
            // with 5 messages that is message 4.
            activity.group.lastReadTime = activity.messageAdapter.getMessage(activity.messageAdapter.getMessageCount() - 1).getSendTime().getTime();
            arraylist.add("LastRead");
        }
        FriendManager.getGroupHelper().update(String.valueOf(activity.group.groupId), activity.group, arraylist);
        // Runs only after the group write has returned.
        UnreadCountManager.getInstance().refresh(activity.group.chatId);
        return null;
    }

    ChatDialogActivity$10(ChatDialogActivity chatdialogactivity, boolean flag)
    {
        activity = chatdialogactivity;
        saveDraft = flag;
    }
}
