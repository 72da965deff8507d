package com.torletro.you.database;

/** A sticker pack: a row of the sticker_packs table. */
public class StickerPackObj {
    long packId;
    String name;

    public StickerPackObj(long packId, String name) {
        this.packId = packId;
        this.name = name;
    }

    /**
     * The id getStickers takes to load this pack's stickers.
     */
    public long getPackId() {
        return packId;
    }
}
