/*
 * Worker that sends stickers pack by pack, posting each send to the UI thread and sleeping for
 * autoSendInterval between sends. It stops once count stickers have gone out or every pack has
 * been walked.
 */
package com.torletro.you.activity;

import com.torletro.you.FriendManager;
import com.torletro.you.database.StickerPackObj;

import java.util.List;

class ChatDialogActivity$21
    implements Runnable
{

    final ChatDialogActivity activity;
    final int count;

    @Override
    public void run()
    {
        Thread.currentThread().setName("auto send sticker");
        // walks all sticker packs and sends stickers until count is reached
        List list = FriendManager.getStickerPackHelper().getAll();
        // Number of stickers sent so far in this run, counted across all packs.
        int i = 0;
        for(int j = 1; j <= list.size(); j++)
        {
            // Packs are read in list order, and a pack whose sticker list is null is skipped.
            List list1 = FriendManager.getStickerHelper().getStickers(((StickerPackObj)list.get(j - 1)).getPackId());
            if(list1 != null)
            {
                // i1 runs from 1 to size and sends index i1-1, so every sticker of the pack is sent.
                for(int i1 = 1; i1 <= list1.size(); i1++)
                {
                    i++;
                    activity.runOnUiThread(new ChatDialogActivity$21$1(this, list1, i1 - 1));
                    try
                    {
                        Thread.sleep(activity.autoSendInterval);
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        // An interrupt is only printed, and sending goes on.
                        interruptedexception.printStackTrace();
                    }
                    // Checked after both the send and the sleep. With count 3 and packs of 2 and 5
                    // stickers, it sends both stickers of the first pack and one of the second,
                    // then returns.
                    if(i >= count)
                        return;
                }
            }
        }

    }

    ChatDialogActivity$21(ChatDialogActivity chatdialogactivity, int i)
    {
        activity = chatdialogactivity;
        count = i;
    }
}
