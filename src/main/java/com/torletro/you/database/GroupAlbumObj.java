package com.torletro.you.database;

import java.io.Serializable;

/** A cloud album of a group (or the backup albums): a row of the albums table. */
public class GroupAlbumObj implements Serializable {
    long id;
    String groupId;
    String albumId;
    String albumName;
    long lastModified;
    int numberOfMedia;
    String creatorId;
    String albumType;

    public GroupAlbumObj(long id, String groupId, String albumId, String albumName, long lastModified,
                         int numberOfMedia, String creatorId, String albumType) {
        this.id = id;
        this.groupId = groupId;
        this.albumId = albumId;
        this.albumName = albumName;
        this.lastModified = lastModified;
        this.numberOfMedia = numberOfMedia;
        this.creatorId = creatorId;
        this.albumType = albumType;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }
}
