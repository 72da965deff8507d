package com.torletro.you.sticker;

import com.torletro.you.database.ParcelableObj;

/** A sticker of a pack: a row of the stickers table. url is its image. */
public class StickerObj extends ParcelableObj {
    long stickerId;
    long packId;
    String url;

    public StickerObj(long stickerId, long packId, String url) {
        this.stickerId = stickerId;
        this.packId = packId;
        this.url = url;
    }

    public long getStickerId() {
        return stickerId;
    }

    public long getPackId() {
        return packId;
    }

    public String getUrl() {
        return url;
    }
}
