package com.torletro.you.backup;

/**
 * One product whose photo folder PhotoBackupService backs up: its folder watcher, its running
 * task, whether it has photos left to back up, and the preferences file that records the
 * hashes its server album holds.
 */
class BackupProduct {
    FolderWatcher watcher;
    boolean watching;
    /**
     * key names the product as BackupSettings does: the name of its folder.
     */
    String key;
    String name;
    BackupTask task;
    boolean hasUpdate;
    String mediaPrefName;

    BackupProduct(PhotoBackupService service) {
    }
}
