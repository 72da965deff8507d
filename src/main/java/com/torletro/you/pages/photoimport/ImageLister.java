package com.torletro.you.pages.photoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Lists the photos kept on the device (image files of a folder) and finds its videos (the media store). */
public class ImageLister {
    private final Context context;

    public ImageLister(Context context) {
        this.context = context;
    }

    /**
     * Adds the photos in the folder (and its subfolders when asked) to out, oldest first for
     * order "ASC", newest first otherwise.
     */
    public void loadImages(String folderPath, ArrayList<ImageItem> out, String order, boolean includeSubfolders) {
        List<File> files = new ArrayList<>();
        collect(new File(folderPath), files, includeSubfolders);
        // Files with the same modification time fall back to name order, so equal dates always
        // list the same way.
        Comparator<File> byDate = Comparator.comparingLong(File::lastModified).thenComparing(File::getName);
        // Any order other than "ASC", null included, gives newest first.
        files.sort("ASC".equals(order) ? byDate : byDate.reversed());
        for (File file : files) {
            out.add(new ImageItem(file.getName(), file.getPath()));
        }
    }

    private static void collect(File folder, List<File> out, boolean includeSubfolders) {
        // listFiles is null when the path is not a folder or cannot be read; that folder then adds
        // nothing.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (includeSubfolders) {
                    // true is passed down, so folders nested at any depth are searched.
                    collect(file, out, true);
                }
            } else {
                // The type is guessed from the name's extension only; files without a known image
                // extension are skipped.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type != null && type.startsWith("image/")) {
                    out.add(file);
                }
            }
        }
    }

    /** The media store's video behind the uri (its id, file and name), null when there is none. */
    public VideoItem getVideoItem(Uri uri) {
        // Columns are read by their place in this projection: 0 id, 1 file path, 2 display name.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME}, null, null, null)) {
            // A null cursor or an empty result both give null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            VideoItem item = new VideoItem(cursor.getLong(0), cursor.getString(1));
            item.setDisplayName(cursor.getString(2));
            return item;
        }
    }

    /** The media store's thumbnail file of the video, "" when it has none. */
    public String getVideoThumbnailPath(long videoId) {
        // Only the first thumbnail row found for the video is used.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                new String[] {String.valueOf(videoId)}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
