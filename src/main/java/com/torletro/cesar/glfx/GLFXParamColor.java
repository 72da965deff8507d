/*
 * Gives an effect a colour parameter whose alpha can change after creation; the handler reads this
 * instance's channels each time it sets the uniform, so setAlpha shows from the next draw on.
 */
package com.torletro.cesar.glfx;

import android.opengl.GLES20;

/**
 * A colour, each channel 0..255; the shader gets it as a vec4 of 0..1 (r, g, b, a).
 */
public class GLFXParamColor extends GLFXParameter {
    private int mAlpha;
    private final int mRed;
    private final int mGreen;
    private final int mBlue;

    /**
     * Alpha comes first here but last in the shader's vec4.
     */
    public GLFXParamColor(int alpha, int red, int green, int blue) {
        mAlpha = alpha;
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }

    public GLFXParamColor(GLFXParamColor other) {
        super(other);
        mAlpha = other.mAlpha;
        mRed = other.mRed;
        mGreen = other.mGreen;
        mBlue = other.mBlue;
    }

    @Override
    public String getType() {
        return CLParameterType.COLOR.toString();
    }

    @Override
    public GLFXParamColor copy() {
        return new GLFXParamColor(this);
    }

    @Override
    public GLSLHandler getGLSLHandler() {
        return new GLSLUniformHandler(getGLName()) {
            @Override
            void setUniform(int location) {
                // Each channel is divided by 255, so an alpha of 128 becomes about 0.502.
                GLES20.glUniform4f(location, mRed / 255f, mGreen / 255f, mBlue / 255f, mAlpha / 255f);
            }
        };
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }
}
