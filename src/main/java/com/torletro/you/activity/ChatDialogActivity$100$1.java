/*
 * UI-thread step that applies a message result to the dialog. Under the activity's message lock it
 * marks the matching message with status "3" when the result flag is false, and it refreshes the
 * list adapter for either flag. After the lock is released it redraws the whole view if the
 * message asks for it.
 */
package com.torletro.you.activity;

import com.torletro.you.database.MessageObj;

import java.util.Iterator;

class ChatDialogActivity$100$1
    implements Runnable
{

    final ChatDialogActivity$100 parent;
    /**
     * The result flag from the listener; statuses change only when it is false.
     */
    final boolean outgoing;
    final MessageObj theJob;

    @Override
    public void run()
    {
        // Holding messageLock keeps other holders of the lock from changing the map and the list
        // while they are read and updated.
        synchronized (parent.activity.messageLock)
        {
            if (!outgoing)
            {
                if (parent.activity.messageMap.containsKey(theJob.getMessageId()))
                {
                    // The map and the adapter list are looked up separately, so the status is set
                    // in both places whether or not they hold the same object.
                    MessageObj messageobj1 = (MessageObj)parent.activity.messageMap.get(theJob.getMessageId());
                    if (messageobj1 != null)
                    {
                        messageobj1.setStatus("3");
                    }
                }
                if (parent.activity.messageAdapter != null && parent.activity.messageAdapter.messageList != null)
                {
                    Iterator iterator = parent.activity.messageAdapter.messageList.iterator();
                    // only the first matching message in the list is updated
                    while (iterator.hasNext())
                    {
                        MessageObj messageobj = (MessageObj)iterator.next();
                        if (messageobj != null && messageobj.getMessageId() != null && messageobj.getMessageId().equals(theJob.getMessageId()))
                        {
                            messageobj.setStatus("3");
                            break;
                        }
                    }
                }
            }
            // Notifies for both flag values, so the list redraws even when no status changed.
            if (parent.activity.messageAdapter != null)
            {
                parent.activity.messageAdapter.notifyDataSetChanged();
            }
        }
        // Called outside the lock, so refreshView never runs while messageLock is held by this
        // step.
        if (theJob.needsRefresh())
        {
            parent.activity.refreshView();
        }
    }

    ChatDialogActivity$100$1(ChatDialogActivity$100 listener, boolean flag, MessageObj messageobj)
    {
        parent = listener;
        outgoing = flag;
        theJob = messageobj;
    }
}
