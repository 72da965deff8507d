/*
 * Base type for effect render handlers: subclasses implement the map-driven lifecycle and the
 * output FBO getters, and share a reference count guarded by the instance lock.
 */
package com.torletro.cesar.glrenderer;

import java.util.Map;

public abstract class GLRenderHandlerFxInterface {
	private int mRefCount = 0;
	
	public GLRenderHandlerFxInterface() {
		
	}
	
	abstract public void drawRenderObj(Map<String, Object> map);
	abstract public void predrawRenderObj(Map<String, Object> map);
	abstract public void prepare(Map<String, Object> map);
	abstract public void init(Map<String, Object> map);
	abstract public void release();
	abstract public int getOutFBObj();
	abstract public int getOutFBTexID();
	abstract public void setIsOESInput(Boolean bExternalOESTexure);
	
	/**
	 * safe casting from GLRenderHandlerFxInterface to ShapeModifier interface
	 */
	public ShapeModifier asShapeModifier() {
		// Class.cast throws ClassCastException when this object does not implement ShapeModifier.
		ShapeModifier l = (ShapeModifier)ShapeModifier.class.cast(this); 
		if ( l == null )
			throw new ClassCastException("cannot be cast to ShapeModifier!");
		return l;
	}
	
	/**
	 * Only keeps a count; nothing here releases the handler at zero, and the count can go
	 * negative.
	 */
	public synchronized void incRefCount() {
		mRefCount++;
	}
	
	public synchronized void decRefCount() {
		mRefCount--;
	}
	
	public synchronized int getRefCount() {
		return mRefCount;
	}
}
