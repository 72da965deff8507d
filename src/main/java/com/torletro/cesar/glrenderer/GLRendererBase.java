package com.torletro.cesar.glrenderer;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.OESHandler;
import com.torletro.cesar.glfx.OESHandlerPool;
import com.torletro.cesar.renderengine.VideoComposer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The GL thread of the engine: it owns an EGL14 context on a window (or an off-screen buffer when
 * it has none), runs the GL work queued to it in order, and draws the current list of renderer
 * objects each time a frame is requested. All GL objects are made, drawn and released on this
 * thread; callers queue their work with or without waiting for it. It fills the OES handler pool
 * it is given and keeps it full.
 */
public abstract class GLRendererBase extends Thread implements VideoComposer.GLRendererObjCreator {
    private static final String TAG = "GLRendererBase";
    /** How long the idle thread waits before it looks at the OES handler pool again, in ms. */
    private static final long IDLE_WAIT_MS = 10;

    public interface GLRendererListener {
        void onInitDone();

        /**
         * A requested frame is drawn; time: how long it took, in ms.
         */
        void onRenderDone(long time);

        /**
         * With presentation time on, just before a frame goes out: its size and time (us).
         */
        void onSwapBuffers(int width, int height, long presentationTimeUs);
    }

    /** Frames are drawn when asked for (requestRender), the one mode the engine uses. */
    public enum RenderMode {
        ON_DEMAND
    }

    private final OESHandlerPool mOESHandlerPool;
    private final GLResourceManager mResourceManager = new GLResourceManager();
    private final Object mLock = new Object();
    private final ArrayDeque<Runnable> mEventQueue = new ArrayDeque<Runnable>();
    /**
     * Guarded by mLock. Several requests made before the thread wakes give one frame.
     */
    private boolean mRenderRequested = false;
    /**
     * Guarded by mLock and copied at each frame.
     */
    private List<GLRendererObj> mRenderObjList = null;
    private volatile GLRendererListener mListener = null;

    private volatile boolean mUpsideDown = false;
    /**
     * The view size starts at 1 x 1, so the aspect ratio in drawFrame never divides by zero before
     * setViewSize. A render size of 0 means "use the view size".
     */
    private volatile int mViewWidth = 1;
    private volatile int mViewHeight = 1;
    private volatile int mRenderWidth = 0;
    private volatile int mRenderHeight = 0;
    /**
     * In microseconds. It is multiplied by 1000 for EGL: 33,333 µs becomes 33,333,000 ns.
     */
    private volatile long mPresentationTimeUs = 0;
    private volatile boolean mPresentationTimeEnabled = false;

    protected volatile Surface mSurface = null;
    protected volatile SurfaceTexture mSurfaceTexture = null;

    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mEglConfig = null;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    protected GLRendererBase(OESHandlerPool oesHandlerPool) {
        super("GLRenderer");
        mOESHandlerPool = oesHandlerPool;
    }

    /**
     * The window the frames go to (a Surface or a SurfaceTexture), or null to draw off screen.
     */
    protected abstract Object getWindow();

    public void setUpsideDown(boolean upsideDown) {
        mUpsideDown = upsideDown;
    }

    /**
     * The size of the surface's picture; the view size when none is set.
     */
    public void setRenderSize(int width, int height) {
        mRenderWidth = width;
        mRenderHeight = height;
    }

    /**
     * The size the renderer objects are composed at.
     */
    public void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    public void setGLRenderEngineListener(GLRendererListener listener) {
        mListener = listener;
    }

    /**
     * Nothing to do, because ON_DEMAND is the only mode.
     */
    public void setRenderMode(RenderMode renderMode) {
    }

    /**
     * The time (us) the next frames are stamped with while presentation time is on.
     */
    public void setPresentationTime(long timeUs) {
        mPresentationTimeUs = timeUs;
    }

    public void EnablePresentationTime(boolean enable) {
        mPresentationTimeEnabled = enable;
    }

    public void setSurface(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
        onWindowChanged();
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        onWindowChanged();
    }

    private void onWindowChanged() {
        // Before the thread starts, initEgl picks up the window. After that, the surface is
        // rebuilt on this thread and the caller waits, so the new window is current when
        // setSurface returns.
        if (isAlive()) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    createEglSurface();
                }
            }, true);
        }
    }

    /**
     * The objects drawn on each frame; null draws nothing.
     */
    public void setRenderObjectList(List<GLRendererObj> renderObjList) {
        synchronized (mLock) {
            mRenderObjList = renderObjList;
        }
    }

    @Override
    public GLRendererObj createRenderObj(GLFX glfx) {
        GLRendererObj renderObj = mResourceManager.createRenderObj(glfx);
        // A plain effect is drawn on one plane over the whole view; an effect with a renderer
        // class of its own lays out its own shapes.
        if (renderObj != null && renderObj.getGLRendererObjFx().getClass() == GLRenderHandlerFx.class
                && renderObj.asShapeModifier().shapeCount() == 0) {
            renderObj.asShapeModifier().addShape(new GLPlane.Builder().build());
        }
        return renderObj;
    }

    public void initGLRendererObjList(final List<GLRendererObj> renderObjList, final boolean async) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The view size is read when the job runs, not when it is queued.
                mResourceManager.initGLRendererObjList(renderObjList, mViewWidth, mViewHeight, async);
            }
        }, async);
    }

    public void destoryGLRendererObjList(final List<GLRendererObj> renderObjList, boolean async) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mResourceManager.destroyGLRendererObjList(renderObjList, mOESHandlerPool);
            }
        }, async);
    }

    public void releaseOESHandler(final OESHandler oesHandler, boolean async) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mOESHandlerPool.releaseOESHandler(oesHandler);
            }
        }, async);
    }

    public void prepareGLRenderObjList(final List<GLRendererObj> renderObjList, final long timeUs,
            final boolean isToScreen, final boolean isToParent, boolean async) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mResourceManager.prepareGLRenderObjList(renderObjList, timeUs, isToScreen, isToParent,
                        mViewWidth, mViewHeight);
            }
        }, async);
    }

    /**
     * Puts the bitmap into the 2D texture, then runs onDone (both on this thread).
     */
    public void uploadTexture2D(final Bitmap bitmap, final int texId, boolean async, final Runnable onDone) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The texture is bound to whichever texture unit is active at that moment.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
                // LINEAR min filtering needs no mipmaps, and together with CLAMP_TO_EDGE this lets
                // ES 2.0 sample non-power-of-two bitmaps.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // With a null bitmap only the parameters are set, and onDone still runs.
                if (bitmap != null) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                    GLRenderer.checkGlError("texImage2D");
                }
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, async);
    }

    /**
     * Runs the work on this thread, after the work queued before it. Unless async, waits until it
     * has run (or the thread has ended); on this thread itself it runs at once.
     */
    public void queueEvent(final Runnable event, boolean async) {
        // On the GL thread the work runs at once. Queuing it and then waiting would make the
        // thread wait on itself forever.
        if (Thread.currentThread() == this) {
            event.run();
            return;
        }
        // The array serves as a flag the anonymous class can set and as the monitor to wait on.
        final boolean[] done = {false};
        // Waited-for work signals in finally, so a job that throws still wakes the caller. The run
        // loop logs the exception.
        Runnable queued = async ? event : new Runnable() {
            @Override
            public void run() {
                try {
                    event.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        };
        synchronized (mLock) {
            mEventQueue.add(queued);
            mLock.notifyAll();
        }
        if (!async) {
            synchronized (done) {
                // The timed wait rechecks the state, so a caller does not hang after the thread
                // ends. On interrupt the flag is restored and the caller returns, while the job
                // may still run later.
                while (!done[0] && getState() != State.TERMINATED) {
                    try {
                        done.wait(IDLE_WAIT_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Asks for one frame; the listener hears onRenderDone once it is drawn.
     */
    public void requestRender() {
        synchronized (mLock) {
            mRenderRequested = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            initEgl();
            mOESHandlerPool.init();
            // Standard non-premultiplied alpha blending, so objects drawn over others, such as
            // titles, mix with what lies below.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLRendererListener listener = mListener;
            if (listener != null) {
                // This runs on the GL thread with the context current and the pool filled, so the
                // listener can queue GL work.
                listener.onInitDone();
            }
            while (!isInterrupted()) {
                Runnable event;
                boolean draw = false;
                synchronized (mLock) {
                    // The wait lasts at most IDLE_WAIT_MS, so the pool is refilled even when no
                    // work comes.
                    if (mEventQueue.isEmpty() && !mRenderRequested) {
                        mLock.wait(IDLE_WAIT_MS);
                    }
                    // One event runs per pass, and a frame is drawn only when the queue is empty.
                    // Work queued before requestRender is therefore in the frame.
                    event = mEventQueue.poll();
                    if (event == null && mRenderRequested) {
                        draw = true;
                        mRenderRequested = false;
                    }
                }
                try {
                    if (event != null) {
                        event.run();
                    } else if (draw) {
                        drawFrame();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "GL work failed", e);
                }
                // Refilled after every event, frame or idle wake.
                mOESHandlerPool.refill();
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "interrupted");
        } finally {
            releaseGL();
        }
    }

    private void initEgl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mEglDisplay, version, 0, version, 1);
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a MediaCodec input
        // surface.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Only the first matching config is taken.
        EGL14.eglChooseConfig(mEglDisplay, attributes, 0, configs, 0, 1, configCount, 0);
        mEglConfig = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        createEglSurface();
    }

    private void createEglSurface() {
        if (mEglSurface != EGL14.EGL_NO_SURFACE) {
            // The old surface is made non-current before it is destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
        }
        Object window = getWindow();
        if (window != null) {
            mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, window, new int[] {EGL14.EGL_NONE}, 0);
        } else {
            // The pbuffer uses the render size if one is set, otherwise the view size, which is 1
            // x 1 until setViewSize is called.
            int[] size = {EGL14.EGL_WIDTH, surfaceWidth(), EGL14.EGL_HEIGHT, surfaceHeight(), EGL14.EGL_NONE};
            mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig, size, 0);
        }
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            Log.e(TAG, "eglMakeCurrent: error " + EGL14.eglGetError());
        }
    }

    private int surfaceWidth() {
        // A render size of 0 or below falls back to the view size.
        return mRenderWidth > 0 ? mRenderWidth : mViewWidth;
    }

    private int surfaceHeight() {
        return mRenderHeight > 0 ? mRenderHeight : mViewHeight;
    }

    private void drawFrame() {
        long start = SystemClock.uptimeMillis();
        try {
            List<GLRendererObj> renderObjList;
            synchronized (mLock) {
                renderObjList = mRenderObjList != null ? new ArrayList<GLRendererObj>(mRenderObjList)
                        : Collections.<GLRendererObj>emptyList();
            }
            // The view spans 2 along its height and 2 x width / height along its width.
            float ratio = (float) mViewWidth / mViewHeight;
            // Example: a 1920 x 1080 view gives ratio 1.778 and x in -1.778..1.778. Upside down
            // swaps bottom and top, which flips y.
            Matrix.orthoM(mProjectionMatrix, 0, -ratio, ratio, mUpsideDown ? 1 : -1, mUpsideDown ? -1 : 1, -1, 1);
            Matrix.setIdentityM(mViewMatrix, 0);

            // Framebuffer 0 is the EGL surface.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, surfaceWidth(), surfaceHeight());
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            for (GLRendererObj renderObj : renderObjList) {
                drawRenderObj(renderObj, 0, true);
            }
            GLRendererListener listener = mListener;
            if (mPresentationTimeEnabled) {
                // Presentation time applies to the next swap, so it is set before eglSwapBuffers,
                // converted from µs to ns.
                EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, mPresentationTimeUs * 1000);
                if (listener != null) {
                    // The listener is given the view size, not the render size.
                    listener.onSwapBuffers(mViewWidth, mViewHeight, mPresentationTimeUs);
                }
            }
            EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
        } finally {
            GLRendererListener listener = mListener;
            if (listener != null) {
                // Reported in finally, so a failed frame still ends with onRenderDone. The time
                // includes the swap.
                listener.onRenderDone(SystemClock.uptimeMillis() - start);
            }
        }
    }

    /**
     * Draws an object into the framebuffer: first its sub-objects, each into its own framebuffer,
     * whose textures it reads by their names along with its media; then the object; then the
     * objects that draw over it, into its own framebuffer.
     */
    private void drawRenderObj(GLRendererObj renderObj, int framebuffer, boolean toSurface) {
        // A disabled object is out of its time; a destroyed one has no lists left.
        if (!renderObj.isEnable() || renderObj.getSubRendererObjList() == null) {
            return;
        }
        // Names and ids are parallel lists: the sub-objects' output textures first, then the 2D
        // media textures.
        List<String> textureNames = new ArrayList<String>();
        List<Integer> textureIds = new ArrayList<Integer>();
        for (GLRendererObj subObj : renderObj.getSubRendererObjList()) {
            if (subObj.isEnable()) {
                // Sub-objects are drawn with toSurface false, so their viewport is the view size.
                drawRenderObj(subObj, framebuffer, false);
                textureNames.add(subObj.getOutFBHandlerName());
                textureIds.add(subObj.getOutFBTexID());
            }
        }
        // Handlers from this call are passed with the 2D textures, and those from the next call as
        // OES textures.
        for (OESHandler handler : renderObj.getMediaHandlerList(false, true)) {
            textureNames.add(handler.getOESTexName());
            textureIds.add(handler.getOESTexID());
        }
        List<OESHandler> oesHandlers = renderObj.getMediaHandlerList(true, false);
        String[] oesNames = new String[oesHandlers.size()];
        int[] oesIds = new int[oesHandlers.size()];
        for (int i = 0; i < oesNames.length; i++) {
            oesNames[i] = oesHandlers.get(i).getOESTexName();
            oesIds[i] = oesHandlers.get(i).getOESTexID();
        }
        int[] ids = new int[textureIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = textureIds.get(i);
        }

        boolean toFBO = renderObj.getMode() == GLRendererObj.Mode.RENDER_TO_FBO;
        boolean onSurface = toSurface && !toFBO;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // Only a draw onto the surface uses the render size. Example: with render size 1280 x 720
        // and view 1920 x 1080, the surface viewport is 1280 x 720 and framebuffer drawing uses
        // 1920 x 1080.
        GLES20.glViewport(0, 0, onSurface ? surfaceWidth() : mViewWidth, onSurface ? surfaceHeight() : mViewHeight);
        renderObj.predrawRenderObj(mViewWidth, mViewHeight);
        renderObj.drawRenderObj(toFBO, oesNames, oesIds, textureNames.toArray(new String[0]), ids,
                mProjectionMatrix, mViewMatrix);

        // Objects drawn over this one go into its own framebuffer when it has one, otherwise into
        // the same framebuffer as this object.
        int ownFramebuffer = toFBO ? renderObj.getOutFBObj() : framebuffer;
        for (GLRendererObj overObj : renderObj.getSingleFBRendererObjList()) {
            drawRenderObj(overObj, ownFramebuffer, onSurface);
        }
    }

    private void releaseGL() {
        // The pool and resources are released while the context is still current. Only then are
        // the context unbound and destroyed.
        mOESHandlerPool.releaseAll();
        mResourceManager.release();
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            // Frees the EGL state held for this thread.
            EGL14.eglReleaseThread();
        }
    }
}
