package com.torletro.you.pages.photoimport;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Lists the photos kept on the device. */
public class ImageLister {

    public ImageLister(Context context) {
    }

    /**
     * Adds the photos in the folder (and its subfolders when asked) to out, oldest first for
     * order "ASC", newest first otherwise.
     */
    public void loadImages(String folderPath, ArrayList<ImageItem> out, String order, boolean includeSubfolders) {
        List<File> files = new ArrayList<>();
        collect(new File(folderPath), files, includeSubfolders);
        Comparator<File> byDate = Comparator.comparingLong(File::lastModified).thenComparing(File::getName);
        files.sort("ASC".equals(order) ? byDate : byDate.reversed());
        for (File file : files) {
            out.add(new ImageItem(file.getName(), file.getPath()));
        }
    }

    private static void collect(File folder, List<File> out, boolean includeSubfolders) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (includeSubfolders) {
                    collect(file, out, true);
                }
            } else {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type != null && type.startsWith("image/")) {
                    out.add(file);
                }
            }
        }
    }
}
