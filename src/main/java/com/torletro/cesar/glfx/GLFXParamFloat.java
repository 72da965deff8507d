package com.torletro.cesar.glfx;

import android.opengl.GLES20;

/**
 * A float parameter: its value, and the offset and range that bound it over an effect's span.
 */
public class GLFXParamFloat extends GLFXParameter {
    private float mRange;
    private float mOffset;
    private final float mValue;

    public GLFXParamFloat(float range, float offset, float value) {
        mRange = range;
        mOffset = offset;
        mValue = value;
    }

    public GLFXParamFloat(GLFXParamFloat other) {
        super(other);
        mRange = other.mRange;
        mOffset = other.mOffset;
        mValue = other.mValue;
    }

    @Override
    public String getType() {
        return CLParameterType.FLOAT.toString();
    }

    @Override
    public GLFXParamFloat copy() {
        return new GLFXParamFloat(this);
    }

    @Override
    public GLSLHandler getGLSLHandler() {
        return new GLSLUniformHandler(getGLName()) {
            @Override
            void setUniform(int location) {
                // The progress is read on each draw, so the uniform follows the effect's progress
                // through its span.
                GLES20.glUniform1f(location, valueAt(mProgress));
            }
        };
    }

    /**
     * The value, or with a progress mode the point offset + range x progress.
     */
    float valueAt(float progress) {
        // With a progress mode the value field is ignored. Example: offset 0.2, range 0.6 and
        // progress 0.5 give 0.5.
        return Interpolation.NONE.toString().equals(getProgressMode()) ? mValue : mOffset + mRange * progress;
    }

    public float getValue() {
        return mValue;
    }

    /**
     * The handler reads offset and range on each draw, so new values take effect on the next draw.
     */
    public void setOffset(float offset) {
        mOffset = offset;
    }

    public void setRange(float range) {
        mRange = range;
    }
}
