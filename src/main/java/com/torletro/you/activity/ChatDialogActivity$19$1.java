/*
 * UI-thread step that sends one generated text message, "Auto sent message (tag) #n", where tag is
 * the batch's random string and n is the message number; the 0 and null arguments are passed as
 * given.
 */
package com.torletro.you.activity;

import com.torletro.you.database.MessageObj;

class ChatDialogActivity$19$1
    implements Runnable
{

    final ChatDialogActivity$19 parent;
    final String rndText;
    final int index;

    @Override
    public void run()
    {
        parent.activity.sendMessage(MessageObj.MessageType.Text, (new StringBuilder()).append("Auto sent message (").append(rndText).append(") #").append(index).toString(), 0, null);
    }

    ChatDialogActivity$19$1(ChatDialogActivity$19 task, String s, int j)
    {
        parent = task;
        rndText = s;
        index = j;
    }
}
