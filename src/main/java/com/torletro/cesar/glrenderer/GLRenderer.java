package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Smallest form, for GLShape: the GL error check. The renderer itself is written with the engine.
 */
public class GLRenderer {
    private static final String TAG = "GLRenderer";

    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
