package com.torletro.you.bulletin;

import com.torletro.you.database.CloudMedia;

import java.io.Serializable;

/**
 * One component of a topic or comment: type "Photo", "Audio", "Video" or "Sticker", and refId, the
 * media or sticker id. media is the media's data when the server sent it along; it is saved to the
 * media table, where findMedia(refId) reads it.
 */
public class BulletinAttachment implements Serializable {
    public String type;
    public long refId;
    /**
     * Null when the server sent no media data, and for attachments built locally. buildComponents
     * never writes it.
     */
    public CloudMedia media;

    public BulletinAttachment(String type, long refId) {
        this.type = type;
        this.refId = refId;
    }
}
