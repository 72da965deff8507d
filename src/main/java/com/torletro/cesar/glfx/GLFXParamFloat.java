package com.torletro.cesar.glfx;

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

    public float getValue() {
        return mValue;
    }

    public void setOffset(float offset) {
        mOffset = offset;
    }

    public void setRange(float range) {
        mRange = range;
    }
}
