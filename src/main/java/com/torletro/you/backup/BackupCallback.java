package com.torletro.you.backup;

import com.torletro.you.utility.UploadMultipleAutoBackupMediaHelper;

/** Hears how a BackupTask ended; a cancelled task reports nothing. */
public interface BackupCallback {
    void onComplete();

    /**
     * errorType tells which upload failure stopped the task.
     */
    void onError(UploadMultipleAutoBackupMediaHelper.ErrorType errorType);
}
