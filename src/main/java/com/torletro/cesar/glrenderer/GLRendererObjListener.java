/*
 * Three callback hooks: a finished frame, GL readiness and an updated texture.
 */
package com.torletro.cesar.glrenderer;

public interface GLRendererObjListener {
    void onFrameReady();
    void onGLReady();
    void onTextureUpdated();
}
