/*
 * Gives an effect a fixed on/off parameter; its handler reads the value on each draw, and copy
 * goes through the copy constructor, so a copied effect holds its own instance.
 */
package com.torletro.cesar.glfx;

import android.opengl.GLES20;

/**
 * A switch; the shader gets 1 or 0.
 */
public class GLFXParamBool extends GLFXParameter {
    private final boolean mValue;

    public GLFXParamBool(boolean value) {
        mValue = value;
    }

    public GLFXParamBool(GLFXParamBool other) {
        super(other);
        mValue = other.mValue;
    }

    @Override
    public String getType() {
        return CLParameterType.BOOLEAN.toString();
    }

    @Override
    public GLFXParamBool copy() {
        return new GLFXParamBool(this);
    }

    @Override
    public GLSLHandler getGLSLHandler() {
        return new GLSLUniformHandler(getGLName()) {
            @Override
            void setUniform(int location) {
                // Progress is ignored, so the uniform gets the same value on every draw.
                GLES20.glUniform1i(location, mValue ? 1 : 0);
            }
        };
    }
}
