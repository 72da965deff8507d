/*
 * Gives an effect a whole-number parameter that is either fixed or moves with the effect's
 * progress; the handler chooses between the two on each draw from the progress mode, and copy
 * duplicates all three values.
 */
package com.torletro.cesar.glfx;

import android.opengl.GLES20;

/**
 * A whole-number parameter: its value, and the offset and range that bound it over an effect's
 * span.
 */
public class GLFXParamInt extends GLFXParameter {
    private final int mRange;
    private final int mOffset;
    private final int mValue;

    public GLFXParamInt(int range, int offset, int value) {
        mRange = range;
        mOffset = offset;
        mValue = value;
    }

    public GLFXParamInt(GLFXParamInt other) {
        super(other);
        mRange = other.mRange;
        mOffset = other.mOffset;
        mValue = other.mValue;
    }

    @Override
    public String getType() {
        return CLParameterType.INT.toString();
    }

    @Override
    public GLFXParamInt copy() {
        return new GLFXParamInt(this);
    }

    @Override
    public GLSLHandler getGLSLHandler() {
        return new GLSLUniformHandler(getGLName()) {
            @Override
            void setUniform(int location) {
                // Only a mode equal to the name of Interpolation.NONE keeps the fixed value; any
                // other mode, null included, takes the interpolated one.
                boolean fixed = Interpolation.NONE.toString().equals(getProgressMode());
                // With offset 10, range 5 and progress 0.5, this gives 10 + round(2.5) = 13.
                GLES20.glUniform1i(location, fixed ? mValue : mOffset + Math.round(mRange * mProgress));
            }
        };
    }

    public int getValue() {
        return mValue;
    }
}
