package com.torletro.you.sticker;

import com.rockerhieu.emojicon.emoji.Emojicon;

/** Hears the sticker panel (StickerFragment). */
public interface StickerSelectListener {
    void onStickerSelected(StickerObj sticker);

    void onEmojiconSelected(Emojicon emojicon);
}
