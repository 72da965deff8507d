package com.torletro.you.backup;

import android.os.Binder;

/** What PhotoBackupService hands to the clients that bind to it: the service itself. */
public class BackupBinder extends Binder {
    private final PhotoBackupService service;

    public BackupBinder(PhotoBackupService service) {
        // Bound clients call the service object directly; this works only within the service's own
        // process.
        this.service = service;
    }

    public PhotoBackupService getService() {
        return service;
    }
}
