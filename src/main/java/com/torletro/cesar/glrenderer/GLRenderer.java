package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.glfx.OESHandlerPool;

/**
 * The renderer that draws to a window Surface (such as an encoder's input surface). Keeps the
 * texture-unit count the effects share while one program is set up for a draw.
 */
public class GLRenderer extends GLRendererBase {
    private static final String TAG = "GLRenderer";
    /**
     * Static, so one count is shared by every renderer instance in the process.
     */
    private static int sGLTexCount = 0;

    public GLRenderer(OESHandlerPool oesHandlerPool) {
        super(oesHandlerPool);
    }

    @Override
    protected Object getWindow() {
        return mSurface;
    }

    /**
     * The next free texture unit of the program being drawn.
     */
    public static int getGLTexCount() {
        return sGLTexCount;
    }

    public static void setGLTexCount(int count) {
        sGLTexCount = count;
    }

    public static void checkGlError(String op) {
        int error;
        // GL can hold several error flags at once. The loop reads them until GL_NO_ERROR, so no
        // stale error shows up in a later check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
