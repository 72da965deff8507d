/*
 * UI-thread step that sends the sticker at the given index in one pack's sticker list; the 0 and
 * null arguments are passed through unchanged.
 */
package com.torletro.you.activity;

import com.torletro.you.sticker.StickerObj;

import java.util.List;

class ChatDialogActivity$21$1
    implements Runnable
{

    final ChatDialogActivity$21 parent;
    final List stickers;
    final int index;

    @Override
    public void run()
    {
        parent.activity.sendSticker((StickerObj)stickers.get(index), 0, null);
    }

    ChatDialogActivity$21$1(ChatDialogActivity$21 task, List list, int i)
    {
        parent = task;
        stickers = list;
        index = i;
    }
}
