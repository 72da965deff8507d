package com.torletro.cesar.glrenderer;

import com.torletro.cesar.glfx.OESHandlerPool;

/**
 * The renderer that draws to a SurfaceTexture (a preview's).
 */
public class GLRenderer20 extends GLRendererBase {
    public GLRenderer20(OESHandlerPool oesHandlerPool) {
        super(oesHandlerPool);
    }

    @Override
    protected Object getWindow() {
        // eglCreateWindowSurface accepts a SurfaceTexture as a window.
        return mSurfaceTexture;
    }
}
