package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for the WebRTC engine's VideoRendererGui, which draws video frames with OpenGL into a
 * GLSurfaceView. There is no GL here and the engine stand-in carries no frames: the view is left
 * alone, the "EGL context ready" callback runs on the main thread, and each renderer only keeps its
 * place on the view (percent of its size) and scaling.
 */
public class VideoRendererGui {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** A renderer's place on the view, in percent, and its scaling. */
    public static class YuvImageRenderer implements VideoRenderer.Callbacks {
        public int x, y, width, height;
        public ScalingType scalingType;
        public final boolean mirror;

        YuvImageRenderer(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
            this.mirror = mirror;
            setPosition(x, y, width, height, scalingType);
        }

        synchronized void setPosition(int x, int y, int width, int height, ScalingType scalingType) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
        }
    }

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
        return new YuvImageRenderer(x, y, width, height, scalingType, mirror);
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           ScalingType scalingType) {
        ((YuvImageRenderer) renderer).setPosition(x, y, width, height, scalingType);
    }
}
