package com.torletro.media;

/**
 * Loads the program's native media library (the software frame scaler) once per class loader.
 */
public final class NativeLoader {
    private static boolean sLoaded;

    private NativeLoader() {
    }

    public static synchronized void ensureLoaded() {
        if (!sLoaded) {
            System.loadLibrary("SoftwareScaler");
            // Set only after a successful load, so a failing load is tried again on the next call.
            sLoaded = true;
        }
    }
}
