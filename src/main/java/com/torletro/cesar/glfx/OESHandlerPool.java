package com.torletro.cesar.glfx;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

/**
 * Keeps a fixed number of pre-created OESHandlers so a texture and Surface can be handed out
 * without building them on demand.
 */
public class OESHandlerPool {

    private static final String TAG = "OESHandlerPool";
    private final Deque<OESHandler> mOESHandlerList = new ArrayDeque<OESHandler>();
    private int mOESNumber = 0;

    /**
     * Constructor.  It need be called before calling init().
     * 
     * @param oesNumber    - The number of OESHandler that can prepare by the pool.
     */
    public OESHandlerPool(int oesNumber) {
        mOESNumber = oesNumber;
    }

    /**
     * Get a idle OESHandler from pool.
     *
     * @return OESHandler
     */
    public OESHandler getIdelOESHandler(boolean useFrameBufferTexture) {
        Log.d(TAG, "getIdelOESHandler");

        OESHandler oesHandler = null;
        // Wait for a idle oesHandler.
        while (oesHandler == null) {
            // try to get a idle oesHandler.
            oesHandler = null;
            try {
                // Handlers are taken from the front and refill() adds at the back, so the oldest
                // prepared handler goes out first.
                synchronized (mOESHandlerList) {
                    oesHandler = mOESHandlerList.removeFirst();
                }
            } catch (NoSuchElementException e) {
                // ignore it.
            }

            // Polls every 10 ms with no timeout: if the pool is empty and nothing refills it, the
            // caller blocks forever. Interrupts are swallowed and polling continues.
            if (oesHandler == null) {
                // Wait for 10ms.
                try {
                    Log.w(TAG, "getIdelOESHandler: waiting for idle OES handler...");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore it.
                }
            }
        }

        // Clears any listener left by an earlier user before the handler is handed out again.
        oesHandler.setGLRendererListener(null);
        oesHandler.setUseFrameBufferTexture(useFrameBufferTexture);
        Log.d(TAG, "getIdelOESHandler: oestexid:" + oesHandler.getOESTexID()
                + " mOESHandlerList.size():" + mOESHandlerList.size()+" END");
        return oesHandler;
    }

    /**
     * Release the input OESHandler.
     */
    public void releaseOESHandler(OESHandler oesHandler) {
        if (oesHandler == null) {
            Log.w(TAG, "releaseOESHandler: oesHandler == null");
            return;
        }

        Log.d(TAG, "releaseOESHandler: oestexid:" + oesHandler.getOESTexID());

        // Releases the handler's GL resources but does not return it to the pool; refill() makes a
        // fresh one instead.
        oesHandler.release();

        Log.d(TAG, "releaseOESHandler: oestexid:" + oesHandler.getOESTexID() + " END");
    }

    /**
     * Initialize pool and prepare mOESNumber OESHandler.
     */
    public void init() {
        Log.d(TAG, "init");

        // Clear.
        clear();
        // Initilize with mOESNumber OESHandler.
        for (int i = 0; i < mOESNumber; i++) {
            OESHandler oesHandler = new OESHandler();
            oesHandler.loadOESTexture();
            mOESHandlerList.addLast(oesHandler);
        }

        Log.d(TAG, "init END");
    }

    /**
     * The pool has been full of mOESNumber OESHandler.
     */
    public boolean isFull() {
        return (mOESHandlerList.size() >= mOESNumber);
    }

    /**
     * Refill the pool.
     */
    public void refill() {
        // Adds at most one handler per call, so catching up after several takes needs repeated
        // calls.
        synchronized (mOESHandlerList) {
            if (mOESHandlerList.size() < mOESNumber) {
                Log.d(TAG, "refill");
                OESHandler oesHandler = new OESHandler();
                oesHandler.loadOESTexture();
                mOESHandlerList.addLast(oesHandler);
                Log.d(TAG, "refill END");
            }
        }
    }

    /**
     * Release all resources and clear all objects if no longer need the pool.
     */
    public void releaseAll() {
        Log.d(TAG, "releaseAll");

        // With the target count at 0, later refill() calls add nothing and isFull() is always
        // true.
        mOESNumber = 0;
        // Clear.
        clear();

        Log.d(TAG, "releaseAll END");
    }

    /**
     * Internal used.
     */
    private void clear() {
        Log.d(TAG, "clear");

        // Release all OESHandler.
        for (OESHandler oesHandler : mOESHandlerList) {
            if (oesHandler != null) {
                oesHandler.release();
            }
        }
        // Clear all.
        mOESHandlerList.clear();

        Log.d(TAG, "clear END");
    }
}
