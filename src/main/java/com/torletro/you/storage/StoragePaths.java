package com.torletro.you.storage;

import android.os.Environment;

import java.io.File;

/** Where the photo products keep the pictures they save (backed up by PhotoBackupService). */
public class StoragePaths {
    private static final String DCIM =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

    public static String ycpFolder = DCIM + File.separator + "YouCamPerfect";
    public static String ymkFolder = DCIM + File.separator + "YouCamMakeup";
}
