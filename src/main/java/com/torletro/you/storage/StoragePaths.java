package com.torletro.you.storage;

import android.os.Environment;

import com.torletro.you.Globals;

import java.io.File;

/**
 * Where the photo products keep the pictures they save (backed up by PhotoBackupService): their
 * folders under the app's own storage.
 */
public class StoragePaths {
    private static final String DCIM =
            Globals.getInstance().getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();

    public static String ycpFolder = DCIM + File.separator + "YouCamPerfect";
    public static String ymkFolder = DCIM + File.separator + "YouCamMakeup";
}
