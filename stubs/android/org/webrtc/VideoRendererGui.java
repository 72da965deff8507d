package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for the WebRTC engine's VideoRendererGui, which draws video frames with OpenGL into a
 * GLSurfaceView. There is no GL here and the engine stand-in carries no frames: the view is left
 * alone, the "EGL context ready" callback runs on the main thread, and the renderers draw nothing.
 */
public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        if (eglContextReadyCallback != null) {
            new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
        }
    }

    /** There is no GL here, so no EGL context: null. */
    public static synchronized EGLContext getEGLContext() {
        return null;
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                              ScalingType scalingType, boolean mirror) {
        return new VideoRenderer.Callbacks() {
        };
    }

    /** A renderer's place on the view (percent of its size) and scaling: nothing is drawn, so nothing moves. */
    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           ScalingType scalingType) {
    }
}
