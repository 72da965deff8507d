package com.torletro.you.bulletin;

import com.torletro.you.utility.CLUtility;

import java.io.Serializable;

/** A voice recording picked as an attachment: its file and the cover image made for it. */
public class AudioItem implements Serializable {
    /**
     * Only the two paths are stored. This keeps the item Serializable.
     */
    final String path;
    final String coverPath;

    public AudioItem(String path, String coverPath) {
        this.path = path;
        this.coverPath = coverPath;
    }

    public String getPath() {
        return path;
    }

    /** The recording's length in milliseconds. */
    public long getDuration() {
        // The length is read from the file on every call and not cached. The adapter calls this
        // each time the row is drawn.
        return CLUtility.getVideoDuration(path);
    }
}
