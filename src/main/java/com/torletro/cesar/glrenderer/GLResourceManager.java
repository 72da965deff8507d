/*
 * Creates, initializes, prepares and destroys trees of GLRendererObj, sharing one effect handler
 * per GLFX instance. Each handler's reference count tracks how many render objects hold it. A
 * handler is released only when that count drops to zero, or when its GLFX is no longer in the
 * map. Init and destroy walk each tree recursively, and prepare assigns each object its enable
 * flag and Mode from the current time. Public methods are synchronized on the manager, and after
 * release() no new objects can be created.
 */
package com.torletro.cesar.glrenderer;

import android.util.Log;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.OESHandlerPool;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class GLResourceManager {

    private static final String TAG = "GLResourceManager";
    private static final boolean DEBUG_LOG = false;
    private static final boolean DEBUG_LOGV = false;

    /**
     * Keys are compared by identity, so two equal but distinct GLFX objects get separate handlers.
     * The check-then-put in createRenderObj relies on the method lock, not on this wrapper.
     */
    private Map<GLFX, GLRenderHandlerFxInterface> mFXObjMap = Collections.synchronizedMap(new IdentityHashMap<GLFX, GLRenderHandlerFxInterface>());

    /**
     * Warns if handlers are still registered, then drops the map. After this, createRenderObj
     * returns null, and later destroys release each handler regardless of its count.
     */
    public synchronized void release() {
        debugLog("release");
        if (mFXObjMap != null) {
            if (!mFXObjMap.isEmpty())
                Log.w(TAG, "clearFXObjMap: mFXObjMap is not empty! Better destroy all renderObj before clearFXObjMap.");
            mFXObjMap.clear();
            mFXObjMap = null;
        }
    }

    private void debugLog(String message) {
        if (DEBUG_LOG)
            Log.i(TAG, message);
    }

    private void debugLogV(String message) {
        if (DEBUG_LOGV)
            Log.i(TAG, message);
    }

    private void removeMediaHandler(GLRendererObj glRendererObj) {
        glRendererObj.clearMediaHandlerList();
    }

    /**
     * Destroys each child recursively, then sets the list to null. A list that is already null is
     * logged as an error, whereas releaseSingleFBRendererObj returns silently.
     */
    private void releaseSubRendererObj(GLRendererObj glRendererObj, OESHandlerPool oesHandlerPool) {
        if (glRendererObj.getSubRendererObjList() == null)
            Log.e(TAG, "SubRendererObjList is null");
        else {
            for (int i = 0; i < glRendererObj.getSubRendererObjList().size(); ++i) {
                destroyGLRendererObj(glRendererObj.getSubRendererObjList().get(i), oesHandlerPool);
            }
            glRendererObj.clearSubRendererObjList();
        }
    }

    private void releaseSingleFBRendererObj(GLRendererObj glRendererObj, OESHandlerPool oesHandlerPool) {
        if (glRendererObj.getSingleFBRendererObjList() == null)
            return;
        for (int i = 0; i < glRendererObj.getSingleFBRendererObjList().size(); ++i) {
            destroyGLRendererObj(glRendererObj.getSingleFBRendererObjList().get(i), oesHandlerPool);
        }
        glRendererObj.clearSingleFBRendererObjList();
    }

    private void releaseGLRendererObjWraper(GLRendererObj glRendererObj) {
        if (glRendererObj.getGLRendererObjFx() == null)
            Log.e(TAG, "GLRendererObjFx is null");
        else {
            // The count is decremented before it is checked. Example: two objects made from one
            // GLFX bring the count to 2. Destroying the first leaves 1 and returns with the
            // handler still attached; destroying the second reaches 0, removes the map entry and
            // releases the handler.
            glRendererObj.getGLRendererObjFx().decRefCount();
            if (mFXObjMap != null && mFXObjMap.containsKey(glRendererObj.getGLFX())) {
                if (glRendererObj.getGLRendererObjFx().getRefCount() > 0) {
                    debugLog("releaseGLRendererObjWraper: " + glRendererObj.getGLFX().getName() + " is still in use");
                    return;
                } else {
                    debugLog("releaseGLRendererObjWraper: " + glRendererObj.getGLFX().getName() + " is ready to release");
                    mFXObjMap.remove(glRendererObj.getGLFX());
                }
            } else {
                Log.w(TAG, "destroyGLRendererObj: GLRendererObjWraper not in mFXObjMap! Please destroy all GLRenderObj before GLResourceManager.release()");
            }
            //Release the wrapper
            glRendererObj.releaseGLRendererObjWraper();
        }
    }

    /**
     * Each listed object is destroyed together with its whole subtree.
     */
    public synchronized void destroyGLRendererObjList(List<GLRendererObj> glRendererObjList, OESHandlerPool oesHandlerPool) {
        if (glRendererObjList == null)
            Log.w(TAG, "destroyGLRendererObjList: glRendererObjList == null");
        else {
            long time = System.currentTimeMillis();
            for (GLRendererObj obj : glRendererObjList) {
                destroyGLRendererObj(obj, oesHandlerPool);
            }
            debugLog("destroyGLRendererObjList: time:" + (System.currentTimeMillis() - time) + "ms");
        }
    }

    /**
     * Order: clear the media list, destroy sub children, then singleFB children, then drop this
     * object's handler reference. A parent's handler is therefore released after its children's,
     * and the emptied object cannot be reused.
     */
    private void destroyGLRendererObj(GLRendererObj glRendererObj, OESHandlerPool oesHandlerPool) {
        if (glRendererObj == null) {
            Log.w(TAG, "destroyGLRendererObj: obj == null");
        } else {

            removeMediaHandler(glRendererObj);
            releaseSubRendererObj(glRendererObj, oesHandlerPool);
            releaseSingleFBRendererObj(glRendererObj, oesHandlerPool);
            releaseGLRendererObjWraper(glRendererObj);
            debugLogV("destroyGLRendererObj: " + glRendererObj.getGLFX().getName());
        }
    }

    public synchronized GLRendererObj createRenderObj(GLFX fx) {

        if (mFXObjMap == null) {
            Log.w(TAG, "createRenderObj: mFXObjMap == null");
            return null;
        }
        GLRendererObj renderObj;
        long time = System.currentTimeMillis();

        // A GLFX already in the map reuses its handler through the sharing constructor; otherwise
        // a new handler is built and registered. Either way the count rises by one, so each
        // created object must later go through destroyGLRendererObjList to balance it.
        if (mFXObjMap.containsKey(fx)) {
            GLRenderHandlerFxInterface fxInterface = mFXObjMap.get(fx);
            renderObj = new GLRendererObj(fx, fxInterface);
        } else {
            renderObj = new GLRendererObj(fx);
            mFXObjMap.put(fx, renderObj.getGLRendererObjFx());
        }
        renderObj.getGLRendererObjFx().incRefCount();

        debugLog("createRenderObj: time:" + (System.currentTimeMillis() - time) + "ms " + renderObj.getGLFX().getName() +
                " refCount=" + renderObj.getGLRendererObjFx().getRefCount());

        return renderObj;
    }

    public synchronized void initGLRendererObjList(List<GLRendererObj> glRendererObjList, int viewWidth, int viewHeight, boolean isGLES30) {
        if (glRendererObjList == null)
            Log.w(TAG, "initGLRendererObjList: glRendererObjList == null");
        else {
            long time = System.currentTimeMillis();
            for (GLRendererObj obj : glRendererObjList) {
                initGLRendererObj(obj, viewWidth, viewHeight, isGLES30);
            }
            debugLog("initGLRendererObjList: time:" + (System.currentTimeMillis() - time) + "ms");
        }
    }

    /**
     * Post-order: all sub children, then all singleFB children, then the object itself. For a
     * parent P with sub child S and singleFB child F, the init order is S, F, P.
     */
    private void initGLRendererObj(GLRendererObj glRendererObj, int viewWidth, int viewHeight, boolean isGLES30) {
        if (glRendererObj == null) {
            Log.w(TAG, "initGLRendererObj: obj == null");
        } else {
            for (GLRendererObj subObj : glRendererObj.getSubRendererObjList())
                initGLRendererObj(subObj, viewWidth, viewHeight, isGLES30);

            for (GLRendererObj singleFBObj : glRendererObj.getSingleFBRendererObjList())
                initGLRendererObj(singleFBObj, viewWidth, viewHeight, isGLES30);

            glRendererObj.init(viewWidth, viewHeight, isGLES30);           
        }
    }

    public synchronized void prepareGLRenderObjList(List<GLRendererObj> glRendererObjList, long timeUs, boolean isToScreen, boolean isToParent, int viewWidth, int viewHeight) {
        if (glRendererObjList == null)
            Log.w(TAG, "prepareRenderObjList: glRendererObjList == null");
        else {
            long time = System.currentTimeMillis();
            for (GLRendererObj obj : glRendererObjList) {
                prepareGLRenderObj(obj, timeUs, isToScreen, isToParent, viewWidth, viewHeight);
            }
            debugLogV("prepareRenderObjList: time:" + (System.currentTimeMillis() - time) + "ms");
        }
    }

    /**
     * The window is inclusive: with start 1000 and end 2000, times 1000 and 2000 enable the object
     * and 2001 disables it.
     */
    private void prepareGLRenderObj(GLRendererObj glRendererObj, long timeUs, boolean isToScreen, boolean isToParent, int viewWidth, int viewHeight) {
        if (glRendererObj == null) {
            Log.w(TAG, "prepareRenderObj: obj == null");
        } else {

            // check clip time
            if (timeUs >= glRendererObj.getStartTime() && timeUs <= glRendererObj.getEndTime()) {
                glRendererObj.setEnable(true);
                // The Mode is assigned after prepare; within GLRendererObj, only drawRenderObj
                // reads it.
                glRendererObj.prepare(glRendererObj.getStartTime(), glRendererObj.getEndTime(), timeUs, viewWidth, viewHeight, isToScreen, isToParent);

                // An object given the screen renders to it. Clearing the local flag makes its
                // children render to FBO or parent instead; siblings each get the flag their list
                // was given, so enabled top-level objects (a title over a video) all reach the
                // screen.
                if (isToScreen) {
                    glRendererObj.setMode(GLRendererObj.Mode.RENDER_TO_SCREEN);
                    isToScreen = false;
                }
                else if (isToParent)
                    glRendererObj.setMode(GLRendererObj.Mode.RENDER_TO_PARENT);
                else
                    glRendererObj.setMode(GLRendererObj.Mode.RENDER_TO_FBO);

                debugLogV("prepareRenderObj: ENABLED time=" + timeUs + ", start=" + glRendererObj.getStartTime() + ", end=" + glRendererObj.getEndTime() + ", glfx=" + glRendererObj.getGLFX().getName());
            }
            else {
                // disable
                glRendererObj.setEnable(false);
                debugLogV("prepareRenderObj: DISABLED time=" + timeUs + ", start=" + glRendererObj.getStartTime() + ", end=" + glRendererObj.getEndTime() + ", glfx=" + glRendererObj.getGLFX().getName());
            }

            // Children are visited even when this object is disabled. A disabled object keeps its
            // previous Mode and does not clear isToScreen. Sub children get isToParent false and
            // singleFB children get true, but isToScreen wins: under a disabled parent given the
            // screen, an enabled singleFB child becomes RENDER_TO_SCREEN rather than
            // RENDER_TO_PARENT.
            prepareGLRenderObjList(glRendererObj.getSubRendererObjList(), timeUs, isToScreen, false, viewWidth, viewHeight);
            prepareGLRenderObjList(glRendererObj.getSingleFBRendererObjList(), timeUs, isToScreen, true, viewWidth, viewHeight);

        }
    }
}
