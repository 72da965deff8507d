package com.torletro.you.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.you.storage.StoragePaths;
import com.torletro.you.utility.CLUtility;
import com.torletro.you.utility.PreferenceUtil;

import java.io.File;

/**
 * The user's backup settings, in the app's preferences: auto backup on the whole
 * ("setting_auoto_upload_photos", off until the user turns it on), per product
 * ("setting_auoto_upload_ycp" / "_ymk", on unless turned off) and over a cellular connection
 * ("setting_auto_upload_cellular", off). A product's key is the name of its folder in StoragePaths.
 */
public class BackupSettings {

    /** Auto backup is on for the product, whatever the connection. */
    public static boolean isAutoBackupEnabled(Context context, String key) {
        SharedPreferences settings = settings(context);
        String settingKey = getSettingKey(key);
        // The overall switch defaults to off, the product's to on. An unknown key has no setting
        // and is always off.
        return settings.getBoolean("setting_auoto_upload_photos", false)
                && settingKey != null && settings.getBoolean(settingKey, true);
    }

    /** Auto backup is on for the product and the connection lets it upload now. */
    public static boolean isUploadAllowed(Context context, String key) {
        // Any connection other than cellular passes; on cellular the cellular setting must be on
        // too.
        return isAutoBackupEnabled(context, key) && CLUtility.isNetworkConnected(context)
                && (!CLUtility.isCellularConnected(context) || settings(context).getBoolean("setting_auto_upload_cellular", false));
    }

    /** The product's folder, "" for an unknown key. */
    public static String getFolderPath(String key) {
        // A key matches by the folder's last path part; for example the folder "/sdcard/A/Photos"
        // has key "Photos".
        for (String folder : new String[] {StoragePaths.ycpFolder, StoragePaths.ymkFolder}) {
            if (new File(folder).getName().equals(key)) {
                return folder;
            }
        }
        return "";
    }

    /** The name of the product's folder, "" for an unknown key. */
    public static String getFolderName(String key) {
        return new File(getFolderPath(key)).getName();
    }

    private static String getSettingKey(String key) {
        String folder = getFolderPath(key);
        // The full path decides which product setting applies.
        if (folder.equals(StoragePaths.ycpFolder)) {
            return "setting_auoto_upload_ycp";
        }
        return folder.equals(StoragePaths.ymkFolder) ? "setting_auoto_upload_ymk" : null;
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(PreferenceUtil.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
