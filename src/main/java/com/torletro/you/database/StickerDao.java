/*
 * Reads sticker packs and their stickers from two tables through DatabaseHelper. read builds a
 * StickerObj from one cursor row for both getStickers and findSticker.
 */
package com.torletro.you.database;

import android.database.Cursor;

import com.torletro.you.sticker.StickerObj;

import java.util.List;

/** The sticker_packs and stickers tables: the packs the user owns and their stickers. */
public class StickerDao {

    /** The sticker packs. */
    public List<StickerPackObj> getAll() {
        // Sorted by PackId; each row yields only the pack's id and name.
        return DatabaseHelper.getInstance().list("sticker_packs", null, "PackId",
                c -> new StickerPackObj(DatabaseHelper.number(c, "PackId"), DatabaseHelper.text(c, "Name")));
    }

    public List<StickerObj> getStickers(long packId) {
        return DatabaseHelper.getInstance().list("stickers", "PackId=?", "StickerId", StickerDao::read,
                String.valueOf(packId));
    }

    public StickerObj findSticker(long stickerId) {
        return DatabaseHelper.getInstance().first("stickers", "StickerId=?", StickerDao::read, String.valueOf(stickerId));
    }

    /**
     * Uses the same three columns, StickerId, PackId and Url, for every sticker query.
     */
    static StickerObj read(Cursor c) {
        return new StickerObj(DatabaseHelper.number(c, "StickerId"), DatabaseHelper.number(c, "PackId"),
                DatabaseHelper.text(c, "Url"));
    }
}
