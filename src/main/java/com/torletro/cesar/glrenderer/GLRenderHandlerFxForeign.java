/*
 * Hands every effect call to an implementation chosen at runtime. The class comes from the GLFX
 * built from the "mGLFX" entry, and it is instantiated through its public Map constructor with the
 * same parameter map. Each lifecycle and shape call is forwarded to that instance, with shape
 * calls going through asShapeModifier.
 */
package com.torletro.cesar.glrenderer;

import android.util.Log;

import com.torletro.cesar.glfx.GLFX;

import java.lang.reflect.Constructor;
import java.util.Map;

public class GLRenderHandlerFxForeign extends GLRenderHandlerFxInterface implements ShapeModifier {
	private Class<? extends GLRenderHandlerFxInterface> mForeignClazz = null;
	private GLRenderHandlerFxInterface	mForeignObj	= null;

	private static final String TAG = "GLRenderHandlerForeign";
	private static final boolean DEBUG_LOG = false;
	
	@SuppressWarnings("unchecked")
	public GLRenderHandlerFxForeign(Map<String,Object> param) {
		debugLog("GLRenderHandlerForeign");
		
		GLFX oGlfx = new GLFX((Map<String,Object>)param.get("mGLFX"));
		mForeignClazz = oGlfx.getForeignClass();
		
		getForeignObj(param);
	}
	
	@SuppressWarnings("unchecked")
	private void getForeignObj(final Map<String,Object> map) {
		Class stringMap = Map.class;
		Class[] constructParamType = { stringMap };
		Constructor customConstruct = null;

		try {
			customConstruct = mForeignClazz.getConstructor(constructParamType);
		} 
		catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		
		if(map == null) {
			Log.e(TAG, "getForeignObj: map == null");
		}
		else {
			try {
				mForeignObj = (GLRenderHandlerFxInterface)customConstruct.newInstance(map);
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	private void debugLog(String str) {
		if(DEBUG_LOG) {
			Log.v(TAG, str);
		}
	}
	
	@Override
	public void drawRenderObj(Map<String, Object> param) {
		mForeignObj.drawRenderObj(param);
	}

	@Override
	public void prepare(Map<String, Object> param) {
		mForeignObj.prepare(param);
	}

	@Override
	public void init(Map<String, Object> param) {
		mForeignObj.init(param);
	}

	@Override
	public void release() {
		mForeignObj.release();
	}

	@Override
	public int getOutFBObj() {
		return mForeignObj.getOutFBObj();
	}

	@Override
	public int getOutFBTexID() {
		return mForeignObj.getOutFBTexID();
	}
	
	@Override
	public void setIsOESInput(Boolean bExternalOESTexure) {
		mForeignObj.setIsOESInput(bExternalOESTexure);
	}

	@Override
	public void clearShapeList() {
		// Shape calls need the foreign object to implement ShapeModifier; otherwise
		// asShapeModifier throws ClassCastException.
		mForeignObj.asShapeModifier().clearShapeList();
	}

	@Override
	public void addShape(GLShape obj) {
		mForeignObj.asShapeModifier().addShape(obj);
	}

	@Override
	public GLShape shapeAt(int index) {
		return mForeignObj.asShapeModifier().shapeAt(index);
	}

	@Override
	public int shapeCount() {
		return mForeignObj.asShapeModifier().shapeCount();
	}
	
	@Override
	public void predrawRenderObj(Map<String, Object> param) {
		mForeignObj.predrawRenderObj(param);
	}

}
