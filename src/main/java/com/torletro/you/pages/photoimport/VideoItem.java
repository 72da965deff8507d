/*
 * Holds one video from the media store. Its id and file path are fixed at construction, while the
 * name, thumbnail and size are set afterwards. Being Serializable, it can be put in an Intent
 * extra.
 */
package com.torletro.you.pages.photoimport;

import java.io.Serializable;

/** A video picked from the device's media store. */
public class VideoItem implements Serializable {
    private long id;
    private String path;
    private String thumbnailPath;
    private String displayName;
    private int width;
    private int height;

    /**
     * The thumbnail and name stay null, and the width and height zero, until their setters run.
     */
    public VideoItem(long id, String path) {
        this.id = id;
        this.path = path;
    }

    /** The media store id of the video. */
    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
