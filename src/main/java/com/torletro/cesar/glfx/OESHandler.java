/*
 * Wraps one GL_TEXTURE_EXTERNAL_OES texture and the SurfaceTexture/Surface pair that feeds it, or,
 * in frame-buffer mode, a FrameRendererGLES20 that takes raw decoded buffers and exposes a 2D
 * texture. A producer writes frames into the Surface. The frame-available callback sets an atomic
 * flag and notifies the listener, and prepare, called on the GL thread, consumes that flag and
 * latches the frame with updateTexImage. The constructor, loadOESTexture, prepare, release and the
 * frame-buffer methods all issue GLES20 calls, so they need a current GL context on the calling
 * thread.
 */
package com.torletro.cesar.glfx;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.torletro.cesar.glrenderer.GLRenderer;
import com.torletro.cesar.glrenderer.GLRendererObjListener;
import com.torletro.media.video.FrameRendererGLES20;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class OESHandler{

    private static final String TAG = "OESHandler";
    private static final boolean DEBUG_LOG = true;

    /**
     * Requested default buffer edge; the constructor lowers it to the device's GL_MAX_TEXTURE_SIZE
     * when that limit is smaller.
     */
    public static final int DEFAULT_TEXTURE_SIZE = 2048;
    /**
     * Full-texture crop in normalized coordinates, spanning 0 to 1 on both axes.
     */
    public static final RectF DEFAULT_CROP = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    // Buffer's width and height.
    private int mBufferWidth = -1, mBufferHeight = -1;
    // OES surface
    private Surface mSurface = null;
    private SurfaceTexture mSurfaceTexture = null ;
    /**
     * Set when a frame arrives and cleared by prepare; it is atomic because the SurfaceTexture
     * callback and the GL thread both read and write it.
     */
    private AtomicBoolean surfaceUpdated = null;
    // OES listener
    private GLRendererObjListener mGLRendererListener = null;
    // OES texture id
    private int mOESTexID = -1;
    // Name of the OES texture.
    private String mOESTexName = "";
    // Original texture's width and height.
    private int mWidth = 1, mHeight = 1;
    // Real-time texture's width and height.
    private int mDisplayWidth = 1, mDisplayHeight = 1;
    // Original texture's crop region for playback video.
    private RectF mCrop = null;
    /**
     * Set only by setBufferChangedGL in frame-buffer mode; null before that and after
     * releaseFrameBufferTexture.
     */
    private FrameRendererGLES20 mRenderer = null;
    /**
     * Decides which texture getOESTexID reports and which branch release takes.
     */
    private boolean mUseFrameBufferTexture = false;


    public OESHandler() {

        surfaceUpdated = new AtomicBoolean();
        surfaceUpdated.set(false);

        int textureSize = DEFAULT_TEXTURE_SIZE;
        int[] maxTextureSize = new int[1];
        // Requires a current GL context on this thread. For example, a limit of 4096 keeps 2048,
        // while a limit of 1024 makes the buffer 1024 by 1024.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        if (textureSize > maxTextureSize[0]) {
            textureSize = maxTextureSize[0];
        }
        // The buffer is always square; this size goes to setDefaultBufferSize when the
        // SurfaceTexture is created.
        mBufferWidth = mBufferHeight = textureSize;
        Log.d(TAG, "textureSize: "+Integer.toString(textureSize));
    }

    public void setGLRendererListener(GLRendererObjListener listener) {
        this.mGLRendererListener = listener;
    }

    public int loadOESTexture() {
        // -1 means no texture yet, so repeated calls reuse the same texture and Surface.
        if (mOESTexID != -1) return mOESTexID;

        int[] textureID = new int[1];
        GLES20.glGenTextures(1, textureID, 0);
        GLRenderer.checkGlError("glGenTextures");

        initVideoTexture(textureID[0]);

        mOESTexID = textureID[0];
        // Called after mOESTexID is assigned because getSurface builds the SurfaceTexture from
        // that id; the Surface it creates is cached in mSurface.
        getSurface();

        return mOESTexID;
    }

    private void initVideoTexture(int texName) {
        // Binding to the external-OES target makes this texture usable by a SurfaceTexture; that
        // target allows no mipmaps, so only linear filtering and edge clamping are set.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texName);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public Surface getSurface(){
        // Creates the pair lazily once; later calls return the same Surface until release clears
        // it.
        if (mSurface != null) return mSurface;
        debugLog("getSurface: mOESTexID:" + mOESTexID);
        mSurfaceTexture = new SurfaceTexture(mOESTexID);
        mSurfaceTexture.setDefaultBufferSize(mBufferWidth,mBufferHeight);
        // The callback only raises the flag and notifies the listener; the texture update itself
        // waits for prepare on the GL thread.
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                doOnFrameAvailable();
            }
        });
        mSurface = new Surface(mSurfaceTexture);
        return mSurface;
    }

    public void forceOnFrameAvailable() {
        debugLog("onFrameAvailable");
        // Runs the same flag-and-notify path without a new producer frame, so the next prepare
        // calls updateTexImage anyway.
        doOnFrameAvailable();
    }

    final void doOnFrameAvailable() {
        surfaceUpdated.set(true);
        if (mGLRendererListener != null) {
            this.mGLRendererListener.onFrameReady();
        }
    }

    public void prepare()
    {
        // getAndSet clears the flag in the same step it reads it, so several frame callbacks
        // before one prepare collapse into a single updateTexImage, and a callback arriving during
        // the update sets it again for the next call.
        if(surfaceUpdated.getAndSet(false))
        {
            mSurfaceTexture.updateTexImage();
            if(this.mGLRendererListener!=null) {
                this.mGLRendererListener.onTextureUpdated();
            }
        }
    }

    public void release() {
        // A null Surface means nothing was created or release already ran, so extra calls only
        // log.
        if (mSurface == null) {
            debugLogW("release: mSurface == null", null);
            return;
        }
        // In frame-buffer mode only the renderer is released; the OES texture, Surface and
        // SurfaceTexture are left as they are.
        if (mUseFrameBufferTexture) {
            releaseFrameBufferTexture();
        } else {
            debugLog("release: mOESTexID:" + mOESTexID);
            int[] textures = new int[1];
            textures[0] = mOESTexID;
            GLES20.glDeleteTextures(1, textures, 0);
            // With the listener dropped and the flag cleared, a late frame callback no longer
            // notifies anyone.
            mGLRendererListener = null;
            surfaceUpdated.set(false);
            if (mSurface != null) {
                mSurface.release();
            }
            // A failed detach is only logged, so the SurfaceTexture below is still released.
            try {
                mSurfaceTexture.detachFromGLContext();
            } catch (Throwable t) {
                debugLogW("release: mSurfaceTexture.detachFromGLContext() FAILED", t);
            }
            mSurfaceTexture.release();
            // Clearing both lets a later getSurface create a new pair.
            mSurface = null;
            mSurfaceTexture = null;
            debugLog("release: mOESTexID:" + mOESTexID + " END");
        }
    }

    public void setOESTexName(String oesTexName) {
        mOESTexName = oesTexName;
    }

    public String getOESTexName() {
        return mOESTexName;
    }

    public int getOESTexID() {
        if (mUseFrameBufferTexture) {
            return getFrameBufferTextureId();
        } else {
            return mOESTexID;
        }
    }

    private void debugLog(String message) {
        if (DEBUG_LOG) {
            // getOESTexID in frame-buffer mode rebinds the renderer texture and may log an error,
            // so each debug line carries that side effect.
            android.util.Log.d(TAG, "[" + getOESTexID() + "] " + message);
        }
    }

    private void debugLogW(String message, Throwable tr) {
        if (DEBUG_LOG) {
            if (tr != null)
                android.util.Log.w(TAG, "[" + getOESTexID() + "] " + message, tr);
            else
                android.util.Log.w(TAG, "[" + getOESTexID() + "] " + message);
        }
    }

    /**
     * Set texture's width, height, display width, display height, and crop region.
     */
    public void setTextureSize(int width, int height, int displayWidth, int displayHeight, RectF crop) {
        // Values are stored unchecked; crop may be null, and getTextureCrop then returns null.
        this.mWidth = width;
        this.mHeight = height;
        this.mDisplayWidth = displayWidth;
        this.mDisplayHeight = displayHeight;
        mCrop = crop;
    }

    public int getTextureWidth() {
        return mWidth;
    }

    public int getTextureHeight() {
        return mHeight;
    }

    public int getTextureDisplayWidth() {
        return mDisplayWidth;
    }

    public int getTextureDisplayHeight() {
        return mDisplayHeight;
    }

    public void setUseFrameBufferTexture(boolean flag) {
        Log.d(TAG, "setUseFrameBufferTexture: " + flag);
        // Affects getOESTexID and release at once, but the frame-buffer renderer exists only after
        // setBufferChangedGL.
        mUseFrameBufferTexture = flag;
    }

    public boolean useFrameBufferTexture() {
        return mUseFrameBufferTexture;
    }

    public void setBufferChangedGL(int width, int height, int colorFormat) {
        // Ignored outside frame-buffer mode.
        if (!mUseFrameBufferTexture) {
            Log.e(TAG, "setMediaFormatAfterChangedGL: mUseFrameBufferTexture == false");
            return;
        }
        Log.d(TAG, "setBufferChangedGL: width:"+width+" height:"+height+" colorFormat:"+colorFormat);
        // The renderer is sized from mWidth and mHeight set by setTextureSize, not from the width
        // and height passed here, which are only logged; each call builds a fresh renderer with
        // its texture and color converter.
        mRenderer = FrameRendererGLES20.create(mWidth, mHeight, colorFormat).createTexture().createColorConverter();
    }

    public void setMediaBufferGL(ByteBuffer buffer) {
        // Buffers arriving before setBufferChangedGL are dropped without a log line; the later
        // checks log an error instead.
        if (mRenderer == null) {
            return;
        }
        if (!mUseFrameBufferTexture) {
            Log.e(TAG, "setMediaBufferGL: mUseFrameBufferTexture == false");
            return;
        }
        if (buffer == null) {
            Log.e(TAG, "setMediaBufferGL: buffer == null");
            return;
        }
        Log.d(TAG, "setMediaBufferGL: buffer.capacity():"+buffer.capacity());
        // Hands the buffer to the renderer, whose texture getOESTexID then reports.
        mRenderer.renderFrame(buffer);
    }

    private void releaseFrameBufferTexture() {
        if (mRenderer == null) {
            Log.e(TAG, "releaseFrameBufferTexture: mRenderer == null");
            return;
        }
        if (!mUseFrameBufferTexture) {
            Log.e(TAG, "releaseFrameBufferTexture: mUseFrameBufferTexture == false");
            return;
        }
        Log.d(TAG, "releaseFrameBufferTexture");
        // Dropping the reference makes getOESTexID return -1 afterwards.
        mRenderer.release(false);
        mRenderer = null;
    }

    private int getFrameBufferTextureId() {
        if (mRenderer == null) {
            Log.e(TAG, "getFrameBufferTextureId: mRenderer == null");
            // -1 matches the no-texture value used for mOESTexID.
            return -1;
        }
        if (!mUseFrameBufferTexture) {
            Log.e(TAG, "getFrameBufferTextureId: mUseFrameBufferTexture == false");
            return -1;
        }
        // Binds the renderer texture to GL_TEXTURE_2D and resets its sampling on every read of the
        // id, leaving it bound on return.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRenderer.getTexture());
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        Log.v(TAG, "getFrameBufferTextureId: mRenderer.getTexture():"+mRenderer.getTexture());
        return mRenderer.getTexture();
    }

    /**
     * Get original texture's crop region for playback video.
     * If it is not crop region for playback video, return null.
     *
     * @return the crop region
     */
    public RectF getTextureCrop() {
        return mCrop;
    }

}
