package com.torletro.you.pages.photoimport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A photo: a local file picked from the device (path, its edited copy, thumbnail, hash) and,
 * once on the server, its media id; a photo shared from another user's album keeps that
 * album's media id and type as its source.
 */
public class ImageItem implements Serializable {
    private String name;
    private String path;
    private String editedPath;
    private String thumbnailPath;
    private String uuid;
    private String hash;
    private String mediaId;
    private String sourceMediaId;
    private String sourceMediaType;

    public ImageItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /** Reads the form toJsonString() writes. */
    public ImageItem(JSONObject json) {
        // optString with a null fallback turns absent keys back into null fields, matching what
        // toJsonString leaves out.
        name = json.optString("name", null);
        path = json.optString("path", null);
        editedPath = json.optString("editedPath", null);
        thumbnailPath = json.optString("thumbnailPath", null);
        uuid = json.optString("uuid", null);
        hash = json.optString("hash", null);
        mediaId = json.optString("mediaId", null);
        sourceMediaId = json.optString("sourceMediaId", null);
        sourceMediaType = json.optString("sourceMediaType", null);
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // put drops a key whose value is null, so unset fields are absent from the string
            // rather than written as null.
            json.put("name", name);
            json.put("path", path);
            json.put("editedPath", editedPath);
            json.put("thumbnailPath", thumbnailPath);
            json.put("uuid", uuid);
            json.put("hash", hash);
            json.put("mediaId", mediaId);
            json.put("sourceMediaId", sourceMediaId);
            json.put("sourceMediaType", sourceMediaType);
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, and every value here is a
            // String or null, so this never happens.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * Same string as toJsonString.
     */
    public String toJson() {
        return toJsonString();
    }

    /** The file's name. */
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilePath() {
        return getPath();
    }

    public String getEditedPath() {
        return editedPath;
    }

    /** The edited copy (getEditedPath) under the other callers' name. */
    public String getLocalPath() {
        return getEditedPath();
    }

    /**
     * Sets editedPath, the value both getEditedPath and getLocalPath return.
     */
    public void setLocalPath(String path) {
        this.editedPath = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** Gives a copy its own identity, as setUuid does. */
    public void setTimestamp(long time) {
        // The uuid becomes the time in decimal: 1700 gives "1700".
        setUuid(String.valueOf(time));
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getMediaId() {
        return mediaId;
    }

    /** The server's media id under the other callers' name. */
    public String getUrl() {
        return getMediaId();
    }

    public String getSourceMediaId() {
        return sourceMediaId;
    }

    public String getSourceMediaType() {
        return sourceMediaType;
    }

    /**
     * Same value as getSourceMediaType: the type of the shared album photo, null for a local one.
     */
    public String getMediaType() {
        return getSourceMediaType();
    }
}
