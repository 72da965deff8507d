package com.torletro.shadows;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the kernel side of a device's FileObserver, which watches through inotify.
 * Robolectric's own FileObserver shadow watches through the JDK's WatchService, which knows only
 * create, modify and delete, so a file closed after writing (CLOSE_WRITE) or moved in (MOVED_TO)
 * is never heard. This shadow takes that one's place and adds none of its own, so the framework's
 * FileObserver runs as on a device; its watching thread's natives are the JNI stand-in
 * stubs/native/FileObserver.c (ShadowObserverThread). Both set for all tests in
 * robolectric.properties.
 */
@Implements(FileObserver.class)
public class ShadowInotifyFileObserver {
    static {
        System.loadLibrary("FileObserver");
    }

    /** FileObserver's one watching thread: its natives, on inotify. */
    @Implements(className = "android.os.FileObserver$ObserverThread", isInAndroidSdk = false)
    public static class ShadowObserverThread {
        @RealObject
        private Thread thread;

        @Implementation
        protected int init() {
            return inotifyInit();
        }

        @Implementation
        protected void observe(int fd) {
            readEvents(fd, thread);
        }

        @Implementation
        protected void startWatching(int fd, String[] paths, int mask, int[] watches) {
            addWatches(fd, paths, mask, watches);
        }

        @Implementation
        protected void stopWatching(int fd, int[] watches) {
            removeWatches(fd, watches);
        }
    }

    private static native int inotifyInit();

    private static native void readEvents(int fd, Thread thread);

    private static native void addWatches(int fd, String[] paths, int mask, int[] watches);

    private static native void removeWatches(int fd, int[] watches);
}
