package com.torletro.you.pages.photoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Finds the device's photos (image files of a folder) and videos (the media store). */
public class ImageLister {
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private final Context context;

    public ImageLister(Context context) {
        this.context = context;
    }

    /**
     * Adds the image files of the folder (and of its subfolders when recursive) to out, by their
     * time of change: oldest first for order "ASC", else newest first.
     */
    public void loadImages(String folderPath, ArrayList<ImageItem> out, String order, boolean recursive) {
        List<File> files = new ArrayList<>();
        collect(new File(folderPath), files, recursive);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        if (!"ASC".equals(order)) {
            Collections.reverse(files);
        }
        for (File file : files) {
            out.add(new ImageItem(file.getName(), file.getPath()));
        }
    }

    private static void collect(File folder, List<File> out, boolean recursive) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                if (recursive) {
                    collect(file, out, true);
                }
            } else if (IMAGE_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US))) {
                out.add(file);
            }
        }
    }

    /** The media store's video behind the uri (its id, file and name), null when there is none. */
    public VideoItem getVideoItem(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME}, null, null, null)) {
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
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                new String[] {String.valueOf(videoId)}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
