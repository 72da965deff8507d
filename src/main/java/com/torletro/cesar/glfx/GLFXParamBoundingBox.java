/*
 * Gives an effect a fixed rectangle parameter; the handler built from it reads the four edges on
 * each draw and ignores progress, and copy duplicates the edges through the copy constructor.
 */
package com.torletro.cesar.glfx;

import android.opengl.GLES20;

/**
 * A rectangle in 0..1 picture coordinates (top 0); the shader gets it as a vec4 (left, top, right,
 * bottom).
 */
public class GLFXParamBoundingBox extends GLFXParameter {
    private final float mBottom;
    private final float mRight;
    private final float mTop;
    private final float mLeft;

    /**
     * Takes the edges bottom first, the reverse of the order the shader receives.
     */
    public GLFXParamBoundingBox(float bottom, float right, float top, float left) {
        mBottom = bottom;
        mRight = right;
        mTop = top;
        mLeft = left;
    }

    public GLFXParamBoundingBox(GLFXParamBoundingBox other) {
        super(other);
        mBottom = other.mBottom;
        mRight = other.mRight;
        mTop = other.mTop;
        mLeft = other.mLeft;
    }

    @Override
    public String getType() {
        return CLParameterType.BOUNDINGBOX.toString();
    }

    @Override
    public GLFXParamBoundingBox copy() {
        return new GLFXParamBoundingBox(this);
    }

    @Override
    public GLSLHandler getGLSLHandler() {
        return new GLSLUniformHandler(getGLName()) {
            @Override
            void setUniform(int location) {
                // Reorders the edges: built as (0.9, 0.8, 0.1, 0.2), the box reaches the shader as
                // (0.2, 0.1, 0.8, 0.9).
                GLES20.glUniform4f(location, mLeft, mTop, mRight, mBottom);
            }
        };
    }
}
