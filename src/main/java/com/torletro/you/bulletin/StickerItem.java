package com.torletro.you.bulletin;

import com.torletro.you.sticker.StickerObj;

/** A sticker picked as an attachment of a new topic. */
public class StickerItem extends StickerObj {

    public StickerItem(StickerObj sticker) {
        // Built from the sticker's id, pack id and url only.
        super(sticker.getStickerId(), sticker.getPackId(), sticker.getUrl());
    }
}
