/*
 * Worker that sends a numbered batch of text messages, posting each send to the UI thread and
 * sleeping for autoSendInterval between sends.
 */
package com.torletro.you.activity;

import org.jivesoftware.smack.util.StringUtils;

class ChatDialogActivity$19
    implements Runnable
{

    final ChatDialogActivity activity;
    final int count;

    @Override
    public void run()
    {
        Thread.currentThread().setName("Auto send message");
        // sends count numbered text messages, pausing between each
        String s = StringUtils.randomString(6);
        // With count 3 it sends #1, #2 and #3, sleeping after each one, the last included; a count
        // of 0 or less sends nothing.
        for(int i = 1; i <= count; i++)
        {
            activity.runOnUiThread(new ChatDialogActivity$19$1(this, s, i));
            try
            {
                Thread.sleep(activity.autoSendInterval);
            }
            catch(InterruptedException interruptedexception)
            {
                // An interrupt is only printed, and the loop keeps sending.
                interruptedexception.printStackTrace();
            }
        }

    }

    ChatDialogActivity$19(ChatDialogActivity chatdialogactivity, int i)
    {
        activity = chatdialogactivity;
        count = i;
    }
}
