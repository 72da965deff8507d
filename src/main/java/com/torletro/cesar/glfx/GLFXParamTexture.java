/*
 * Supplies a texture to a shader program as a sampler uniform. The bitmap is either given by the
 * caller or decoded from an asset path through the app's Resources. Decoding runs on one static
 * single-thread pool that every instance shares. getGLSLHandler returns a handler that, on the
 * renderer thread, generates a GL texture in init, then waits for or schedules the decode and
 * passes the bitmap to that thread's uploadTexture2D. doWork then takes the next texture unit from
 * GLRenderer's shared counter and binds the texture there, while toMap and the Map constructor
 * carry the fields as live object references.
 */
package com.torletro.cesar.glfx;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.glrenderer.GLRenderer;
import com.torletro.cesar.glrenderer.GLRendererBase;
import com.torletro.cesar.util.CLThreadPoolExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GLFXParamTexture extends GLFXParameter{
    private static final String TAG = "GLFXParamTexture";
    private static final int DEFAULT_KEEPALIVETIME = 1000;      //the unit is ms
    private static final int DEFAULT_QUEUECAPACITY = 1000;
    private static final int DEFAULT_COREPOOLSIZE = 1;
    private static final int DEFAULT_MAXIMUMPOOLSIZE = 1;

    private Resources mResources;
    private String mEffectName;
    private String mTexturePath = null;

    Bitmap mBitmap = null;
    /**
     * Guards mBitmap during a decode and carries the wait/notify between the decode task and a
     * synchronous uploader; each instance, copies included, gets its own lock object.
     */
    Object mDecodeLock = new Object();
    /**
     * One core and one maximum thread, so decodes from all instances run one at a time in
     * submission order, with up to 1000 tasks waiting in the queue.
     */
    static final CLThreadPoolExecutor mBitmapDecodeThreadPool = new CLThreadPoolExecutor(
            DEFAULT_COREPOOLSIZE, DEFAULT_MAXIMUMPOOLSIZE, DEFAULT_KEEPALIVETIME, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(DEFAULT_QUEUECAPACITY));

    static {
        // When the queue is full, the submitting thread runs the decode itself instead of getting
        // a rejection exception.
        mBitmapDecodeThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }

    @Override
    public String getType() {
        return CLParameterType.TEXTURE.toString();
    }

    public GLFXParamTexture(Resources resource, String effectName) {
        mResources = resource;
        mEffectName = effectName;
    }

    public GLFXParamTexture(Bitmap bmp) {
        mBitmap = bmp;
    }

    /**
     * Shares the same Bitmap and Resources references with other rather than duplicating them.
     */
    public GLFXParamTexture(GLFXParamTexture other) {
        super(other);
        mResources = other.mResources;
        mEffectName = other.mEffectName;
        mBitmap = other.mBitmap;
        mTexturePath = other.mTexturePath;
    }

    /**
     * Returns the held bitmap unless it is null or recycled; otherwise it decodes a new one from
     * the asset at mTexturePath without storing it, so the caller must keep the result. It returns
     * null when there are no Resources or assets, or when opening the asset throws IOException.
     */
    public Bitmap getBitmap() {
        Bitmap bmp = null;
        if (mBitmap != null && !mBitmap.isRecycled()) {
            return mBitmap;
        }

        InputStream ins = null;
        try {
            if(mResources == null || mResources.getAssets() == null)
                return bmp;

            ins = mResources.getAssets().open(mTexturePath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (ins != null) {
            bmp = BitmapFactory.decodeStream(ins);
        }
        return bmp;
    }

    public void setTexturePath(String path) {
        mTexturePath = path;
    }

    public void setBitmap(Bitmap bmp) {
        mBitmap = bmp;
    }

    @Override
    public GLSLHandler getGLSLHandler() {
        // The texture name and readiness flag live in the anonymous instance, so each call yields
        // a handler with its own GL texture.
        return new GLSLHandler(getGLName()) {
            int[] texID = { -1 };
            boolean textureReady = false;
            // Passed to uploadTexture2D as the completion callback, and it is the only code that
            // sets textureReady to true.
            Runnable onUploadComplete = new Runnable() {
                @Override
                public void run() {
                    textureReady = true;
                }
            };

            public void doWork(int progId) {
                // Falls back to a blocking upload when the texture is not ready yet; the cast
                // requires doWork to run on a GLRendererBase thread.
                if (!textureReady) {
                    uploadTexture((GLRendererBase)Thread.currentThread(),false);
                }
                // Takes the next texture unit from the renderer-wide counter and advances it, so
                // several textures in one draw get distinct units: with the counter at 2, the
                // sampler uniform is set to 2, GL_TEXTURE2 becomes active and the counter becomes
                // 3.
                int TexUnit = GLRenderer.getGLTexCount();
                GLRenderer.setGLTexCount(GLRenderer.getGLTexCount() + 1);
                int iLoc = GLES20.glGetUniformLocation(progId, mGLName);
                GLES20.glUniform1i(iLoc, TexUnit);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TexUnit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
            }

            public void doRelease() {
                // Frees the GL texture and marks it not ready, so uploadTexture will decode and
                // upload again when next called.
                GLES20.glDeleteTextures(1, texID, 0);
                texID[0] = -1;
                textureReady = false;
            }

            @Override
            public void setProgress(float p) {
            }

            @Override
            public void init(final boolean async) {
                // Allocates the texture name before uploading so the upload has a target; with
                // async true, the call returns once the decode is queued.
                GLES20.glGenTextures(1, texID, 0);
                uploadTexture((GLRendererBase)Thread.currentThread(),async);
            }

            private void uploadTexture(final GLRendererBase glThread, final boolean async) {
                if(!textureReady) {
                    // A one-element array lets the anonymous task flip the flag that the waiting
                    // thread reads; it is read and written only while holding mDecodeLock.
                    final boolean[] decodeDone = { false };
                    mBitmapDecodeThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mDecodeLock) {
                                // The decode runs under the lock, so a synchronous waiter cannot
                                // see mBitmap while it is still being set.
                                mBitmap = getBitmap();
                                if(!async) {
                                    decodeDone[0] = true;
                                    mDecodeLock.notifyAll();
                                }
                                else {
                                    // In async mode the decode thread itself hands the bitmap to
                                    // the renderer thread's uploadTexture2D with async true, and
                                    // textureReady changes only through onUploadComplete.
                                    glThread.uploadTexture2D(mBitmap,texID[0],true,onUploadComplete);
                                }
                            }
                        }
                    });

                    if(!async) {
                        // If CallerRunsPolicy ran the task on this thread, decodeDone is already
                        // true and the loop exits without waiting.
                        synchronized (mDecodeLock) {
                            // Loops until the decode task has finished, even when it produced no
                            // bitmap; an interrupt leaves the texture not ready for a later retry.
                            while(!decodeDone[0]) {
                                try {
                                    mDecodeLock.wait();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                            }
                        }
                        // Uploads on the calling renderer thread after the decode; the bitmap may
                        // be null when getBitmap found nothing.
                        glThread.uploadTexture2D(mBitmap, texID[0],false,onUploadComplete);
                    }
                }
            }
        };
    }

    @Override
    public GLFXParameter copy() {
        return new GLFXParamTexture(this);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("mTexturePath", mTexturePath);
        map.put("mBitmap", mBitmap);
        map.put("mResources", mResources);
        map.put("mEffectName", mEffectName);

        return map;
    }

    public GLFXParamTexture(Map<String, Object> map) {
        super(map);

        if (map == null) {
            Log.e(TAG, "GLFXParamTexture(map): invalid input");
            return;
        }

        mResources = (Resources) map.get("mResources");
        mEffectName = (String) map.get("mEffectName");
        mBitmap = (Bitmap) map.get("mBitmap");
        mTexturePath = (String) map.get("mTexturePath");
    }
}
