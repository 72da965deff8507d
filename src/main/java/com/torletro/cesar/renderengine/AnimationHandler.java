/*
 * Declares the callback that positions a render object for one animation progress value.
 */
package com.torletro.cesar.renderengine;

import com.torletro.cesar.glrenderer.GLRendererObj;

public interface AnimationHandler {
	public void setProgress(int videoWidth, int videoHeight, GLRendererObj displayObj, float progress);
}
