package com.torletro.you.database;

import java.io.Serializable;

/**
 * A photo, video or voice file of a cloud album: a row of the media table. The original file and
 * its thumbnail each have an info part.
 */
public class CloudMedia implements Serializable {

    public static class FileInfo implements Serializable {
        public String url;
        public String localPath;
        public String hash;
        public long duration;
    }

    long mediaId;
    String albumId;
    int width;
    int height;
    FileInfo original = new FileInfo();
    FileInfo thumbnail = new FileInfo();

    public CloudMedia(long mediaId, String albumId, int width, int height) {
        this.mediaId = mediaId;
        this.albumId = albumId;
        this.width = width;
        this.height = height;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The original file: its url, where it was saved on this device, its hash and duration. */
    public FileInfo getLocalInfo() {
        return original;
    }

    public FileInfo getMediaInfo() {
        return getLocalInfo();
    }

    public FileInfo getFileInfo() {
        return getLocalInfo();
    }

    public FileInfo getThumbInfo() {
        return thumbnail;
    }
}
