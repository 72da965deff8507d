package com.torletro.you.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.torletro.you.utility.MediaParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The media and albums tables: the cloud media that topics and comments show, and the albums. */
public class MediaDao {
    /** Saves the media under its media id, replacing an earlier copy. */
    public void save(CloudMedia media) {
        ContentValues values = new ContentValues();
        values.put("MediaId", media.mediaId);
        values.put("AlbumId", media.albumId);
        values.put("Width", media.width);
        values.put("Height", media.height);
        values.put("Original", MediaParser.toJson(media.original).toString());
        values.put("Thumbnail", MediaParser.toJson(media.thumbnail).toString());
        DatabaseHelper.getInstance().save("media", "MediaId", values, new ArrayList<>(values.keySet()));
    }

    /** Saves the album (the albums table) under its album id. */
    public void addAlbum(GroupAlbumObj album) {
        ContentValues values = new ContentValues();
        values.put("AlbumId", album.albumId);
        values.put("GroupId", album.groupId);
        values.put("AlbumName", album.albumName);
        values.put("LastModified", album.lastModified);
        values.put("NumberOfMedia", album.numberOfMedia);
        values.put("CreatorId", album.creatorId);
        values.put("AlbumType", album.albumType);
        DatabaseHelper.getInstance().save("albums", "AlbumId", values, new ArrayList<>(values.keySet()));
    }

    public CloudMedia getMedia(long mediaId) {
        return DatabaseHelper.getInstance().first("media", "MediaId=?", MediaDao::read, String.valueOf(mediaId));
    }

    public CloudMedia findMedia(long mediaId) {
        return getMedia(mediaId);
    }

    static CloudMedia read(Cursor c) {
        CloudMedia media = new CloudMedia(DatabaseHelper.number(c, "MediaId"), DatabaseHelper.text(c, "AlbumId"),
                (int) DatabaseHelper.number(c, "Width"), (int) DatabaseHelper.number(c, "Height"));
        try {
            MediaParser.parseFileInfo(new JSONObject(DatabaseHelper.text(c, "Original")), media.original);
            MediaParser.parseFileInfo(new JSONObject(DatabaseHelper.text(c, "Thumbnail")), media.thumbnail);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return media;
    }
}
