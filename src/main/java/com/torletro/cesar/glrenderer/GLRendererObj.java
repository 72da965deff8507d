/*
 * Represents one node in a tree of render effects. It holds a GLFX description, the effect handler
 * that does the GL work, a time window, its media texture inputs, and two lists of child nodes
 * that link back to it through a parent field. init and the per-frame calls copy their arguments
 * into a string-keyed map and pass it to the handler, so keys such as viewWidth, timeUs and
 * renderMode are the contract between the two. GLResourceManager sets the enable flag and Mode
 * while preparing each frame. Once the clear methods have run, the lists are null, so the object
 * must not be initialized or predrawn again.
 */
package com.torletro.cesar.glrenderer;

import android.util.Log;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.OESHandler;
import com.torletro.cesar.renderengine.AnimationHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GLRendererObj implements GLRendererObjInterface {

	/**
	 * Tells the handler where drawRenderObj should output, sent as the renderMode string.
	 * GLResourceManager picks SCREEN for an enabled object given the screen, PARENT for a singleFB
	 * child, and FBO otherwise.
	 */
	public enum Mode
	{
		RENDER_TO_FBO,
		RENDER_TO_SCREEN,
		RENDER_TO_PARENT
	}

	private static final String TAG = "GLRendererObj";
	private static final boolean DEBUG_LOG = false;

	private GLRenderHandlerFxInterface mGLRendererObjFx = null;
	private GLFX mGLFX = null;

	private Mode mMode = Mode.RENDER_TO_SCREEN;

	private long mStartTime = 0;
	/**
	 * With the default start of 0, this keeps the object enabled at every non-negative time unless
	 * a window is set.
	 */
	private long mEndTime = Long.MAX_VALUE;

	private boolean mEnable = true; // enabled at the current time?
	private boolean mRenderDone = false;

	/**
	 * The default matches the name init gives the first media handler.
	 */
	private String mOutFBHandlerName = "u_texture0";

	private ArrayList<OESHandler> mMediaHandlerList = null;
	/**
	 * GLResourceManager prepares these children with isToParent false.
	 */
	private ArrayList<GLRendererObj> mSubRendererObjList = null;
	/**
	 * GLResourceManager prepares these children with isToParent true, so unless they are given the
	 * screen they render to their parent.
	 */
	private ArrayList<GLRendererObj> mSingleFBRendererObjList = null;
	private GLRendererObj mParent = null;
	protected AnimationHandler mAnimationHandler = null;

	public GLRendererObj(GLFX glfx) {
		mGLFX = glfx;

		mMediaHandlerList = new ArrayList<OESHandler>();
		mSubRendererObjList = new ArrayList<GLRendererObj>();
		mSingleFBRendererObjList = new ArrayList<GLRendererObj>();

        // A non-null foreign class chooses between building that class by reflection (local
        // effect) and wrapping the map in GLRenderHandlerFxForeign. With no class, the generic
        // GLRenderHandlerFx is used.
        Class fxClass = mGLFX.getForeignClass();
        Map<String, Object> fxMap = new HashMap<String, Object>();
        Map<String, Object> fxGLFX = mGLFX.toMap();
        // The handler receives the GLFX only as a nested map under the key mGLFX.
        fxMap.put("mGLFX", fxGLFX);
        //Need to create different GLRendererObj wrapper if this glfx is local or foreign *algorithm*
        if(fxClass != null){
            if(mGLFX.isLocalEffect()){
				try {
					Class[] cArg = new Class[1];
					cArg[0] = Map.class;
					// The class needs a public constructor that takes a single Map. If lookup or
					// construction fails, the exception is printed and mGLRendererObjFx stays
					// null, so any later call that uses the handler throws NullPointerException.
					Constructor localEffectctor = fxClass.getConstructor(cArg);
					mGLRendererObjFx = (GLRenderHandlerFxInterface)localEffectctor.newInstance(fxMap);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
            }
            else
            {
                mGLRendererObjFx = new GLRenderHandlerFxForeign(fxMap);
            }
        } else {
			Log.w(TAG, "GLRendererObj" +
					" without FXclass!"
			);
            mGLRendererObjFx = new GLRenderHandlerFx(fxMap);
        }
        // Both maps are emptied as soon as the handler exists, so a handler constructor must copy
        // what it needs rather than keep the map.
        fxGLFX.clear();
        fxMap.clear();
	}

	/**
	 * Create a GLRendererObj with an external GLRenderHandlerFxInterface.
	 * This constructor is used when it needs to share the same GLRenderHandlerFxInterface instance with other GLRendererObj
	 */
	public GLRendererObj(GLFX glfx, GLRenderHandlerFxInterface fxInterface) {
		mGLFX = glfx;

		mMediaHandlerList = new ArrayList<OESHandler>();
		mSubRendererObjList = new ArrayList<GLRendererObj>();
		mSingleFBRendererObjList = new ArrayList<GLRendererObj>();

		// No reference count changes here; GLResourceManager.createRenderObj increments it after
		// either constructor.
		mGLRendererObjFx = fxInterface;
	}

    public GLRenderHandlerFxInterface getGLRendererObjFx() {
        return mGLRendererObjFx;
    }

    public void addMediaHandler(OESHandler oesHandler) {
        if (oesHandler == null)
            Log.e(TAG, "addMediaHandler: oesHandler is null");
        else
            mMediaHandlerList.add(oesHandler);
    }

    /**
     * Filters by texture type: oes keeps handlers that do not use a framebuffer texture, and fb
     * keeps those that do. With both true, every handler is returned once in list order; with both
     * false, the result is empty. The result is a new list.
     */
    public ArrayList<OESHandler> getMediaHandlerList(boolean oes, boolean fb) {
        ArrayList<OESHandler> result = new ArrayList<OESHandler>();
        for (OESHandler handler: mMediaHandlerList) {
            if (oes && !handler.useFrameBufferTexture())
                result.add(handler);
            if (fb && handler.useFrameBufferTexture())
                result.add(handler);
        }
        return result;
    }

    public void addSubRendererObj(GLRendererObj renderObjSub) {
        if (renderObjSub == null) {
            Log.e(TAG, "addSubRendererObj: obj is null");
        } else {
            // The child's parent link is set together with its membership, and a null child is
            // logged and dropped.
            renderObjSub.setParent(this);
            mSubRendererObjList.add(renderObjSub);
        }
    }
    public ArrayList<GLRendererObj> getSubRendererObjList() {
        return mSubRendererObjList;
    }

	public Mode getMode() {
		return mMode;
	}

	public void setMode(Mode mode) {
		this.mMode = mode;
	}

	public void setOutFBHandlerName(String outFBHandlerName) {
		this.mOutFBHandlerName = outFBHandlerName;
	}

	public String getOutFBHandlerName() {
		return mOutFBHandlerName;
	}

	public void setStartTime(long startTime) {
		this.mStartTime = startTime;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setEndTime(long endTime) {
		this.mEndTime = endTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEnable(boolean enable) {
		this.mEnable = enable;
	}

	public boolean isEnable() {
		return mEnable;
	}

	public void setRenderDone(boolean renderDone) {
		this.mRenderDone = renderDone;
	}

	public boolean isRenderDone() {
		return mRenderDone;
	}
	private void debugLog(String message) {
		if (DEBUG_LOG)
			Log.i(TAG, message);
	}
    public void setParent(GLRendererObj parent) {
        mParent = parent;
    }

    public GLRendererObj getParent() {
        return mParent;
    }

    public void addSingleFBRendererObj(GLRendererObj renderObjSub) {
        if (renderObjSub == null) {
            Log.e(TAG, "addSingleFBRendererObj: obj is null");
        } else {
            renderObjSub.setParent(this);
            mSingleFBRendererObjList.add(renderObjSub);
        }
    }
    public ArrayList<GLRendererObj> getSingleFBRendererObjList() {
        return mSingleFBRendererObjList;
    }

	/**
	 * Replaces the handler without releasing the old one or touching any reference count.
	 */
	public void setWraper(GLRenderHandlerFxInterface fxInterface) {
		mGLRendererObjFx = fxInterface;
	}

    @Override
    public void release() {
    }

    public void setIsOESInput(boolean isOESInput) {
        // Throws if the handler has already been released and set to null.
        mGLRendererObjFx.setIsOESInput(isOESInput);
    }

    /**
     * Releases the handler and drops it. A second call returns early because the field is already
     * null.
     */
    public void releaseGLRendererObjWraper() {
		if (mGLRendererObjFx == null) {
			return;
		}
		mGLRendererObjFx.release();
        mGLRendererObjFx = null;
    }
    /**
     * Afterwards the list is null, not empty: init and predrawRenderObj iterate it without a
     * check, while prepare skips it.
     */
    public void clearMediaHandlerList() {
        if (mMediaHandlerList != null) {
            mMediaHandlerList.clear();
            mMediaHandlerList = null;
        }
    }

    public void clearSubRendererObjList() {
        if (mSubRendererObjList != null) {
            mSubRendererObjList.clear();
            mSubRendererObjList = null;
        }
    }

    public void clearSingleFBRendererObjList() {
        if (mSingleFBRendererObjList != null) {
            mSingleFBRendererObjList.clear();
            mSingleFBRendererObjList = null;
        }
    }

    /**
     * The GLES flag reaches the handler under the key async. After the handler's init, media
     * handlers are named by position, so three handlers become u_texture0, u_texture1 and
     * u_texture2.
     */
    public void init(int viewWidth, int viewHeight, boolean isGLESRendering30) {
		long time = System.currentTimeMillis();

		Map<String,Object> paras = new HashMap<String,Object>();
		paras.put("viewWidth", new Integer(viewWidth));
		paras.put("viewHeight", new Integer(viewHeight));
		paras.put("async", new Boolean(isGLESRendering30));
		mGLRendererObjFx.init(paras);

        for (int i = 0; i < mMediaHandlerList.size(); ++i) {
            mMediaHandlerList.get(i).setOESTexName("u_texture" + i);
        }
		debugLog("COST init " +
				mGLFX.getName() +
				":" +
				(System.currentTimeMillis() - time));
	}

	public void prepare(long clipStartTime, long clipEndTime, long clipTime, int viewWidth, int viewHeight, boolean isMainClip, boolean isMainClipSubRendererObj) {
		long time = System.currentTimeMillis();

		Map<String,Object> paras = new HashMap<String,Object>();
		paras.put("startTime", new Long(clipStartTime));
		paras.put("endTime", new Long(clipEndTime));
		paras.put("timeUs", new Long(clipTime));
		paras.put("viewWidth", new Integer(viewWidth));
		paras.put("viewHeight", new Integer(viewHeight));
		// When called from GLResourceManager, isFirst carries whether this object was given the
		// screen, and isToParent whether it sits in a singleFB list.
		paras.put("isFirst", new Boolean(isMainClip));
		paras.put("isToParent", new Boolean(isMainClipSubRendererObj));

		// Size of the first media handler's texture
		if(mMediaHandlerList!=null)
		{
			if(! mMediaHandlerList.isEmpty())
			{
				// Only the first handler's size is sent. With no handlers, the mediaWidth and
				// mediaHeight keys are absent.
				OESHandler firstHandler = mMediaHandlerList.get(0);
				int mediaWidth = firstHandler.getTextureWidth();
				int mediaHeight = firstHandler.getTextureHeight();

				paras.put("mediaWidth", new Integer(mediaWidth));
				paras.put("mediaHeight", new Integer(mediaHeight));
			}
		}

        if (mAnimationHandler != null) {
            // Fraction of the window elapsed: start 1000, end 3000 and time 2000 give 1000/2000 =
            // 0.5. With the default end of Long.MAX_VALUE it stays near 0. If end equals start,
            // the float division gives NaN or infinity instead of throwing.
            float progress = (float) (clipTime - clipStartTime) / (float) (clipEndTime - clipStartTime);
            mAnimationHandler.setProgress(viewWidth, viewHeight, this, progress);
        }

		mGLRendererObjFx.prepare(paras);

		debugLog("COST prepare " +
				mGLFX.getName() +
				":" +
				(System.currentTimeMillis() - time));
	}

	public void drawRenderObj(
			boolean isFirst,
			String[] oesTexNameList,
			int[] oesTexIDList,
			String[] fboTexNameList,
			int[] fboTexIDList,
            float[] projectionMatrix,
            float[] viewMatrix
			) {

		long time = System.currentTimeMillis();

		Map<String,Object> paras = new HashMap<String,Object>();
		// The isFirst argument is sent under the key renderToFBO.
		paras.put("renderToFBO", new Boolean(isFirst));
		paras.put("oesNameList", oesTexNameList);
		paras.put("oesTexIDList", oesTexIDList);
		paras.put("fboNameList", fboTexNameList);
		paras.put("fboTexIDList", fboTexIDList);
        paras.put("projectionMatrix", projectionMatrix);
        paras.put("viewMatrix", viewMatrix);
		// The Mode is sent as its enum name, for example RENDER_TO_PARENT.
		paras.put("renderMode", mMode.toString());

		mGLRendererObjFx.drawRenderObj(paras);

		debugLog("COST prepare " +
				mGLFX.getName() +
				":" +
				(System.currentTimeMillis() - time));
	}

	public Integer getOutFBTexID()
	{
		return mGLRendererObjFx.getOutFBTexID();
	}

	public Integer getOutFBObj()
	{
		return mGLRendererObjFx.getOutFBObj();
	}

	public GLFX getGLFX() {
		return mGLFX;
	}

	public void setAnimationHandler(AnimationHandler handler) {
		mAnimationHandler = handler;
	}

	@Override
	public ShapeModifier asShapeModifier() {
		return mGLRendererObjFx.asShapeModifier();
	}

	@Override
	public void predrawRenderObj(int viewWidth, int viewHeight) {
		// Prepare all media handlers
		for (OESHandler handler: mMediaHandlerList) {
				// Media handlers are prepared before the handler receives the view size. This loop
				// throws if clearMediaHandlerList has already set the list to null.
				handler.prepare();
		}

		// Send viewSize to fx
		Map<String,Object> paras = new HashMap<String,Object>();
		paras.put("viewWidth", new Integer(viewWidth));
		paras.put("viewHeight", new Integer(viewHeight));
		mGLRendererObjFx.predrawRenderObj(paras);
	}
}
