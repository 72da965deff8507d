package com.torletro.cesar.glfx;

import android.opengl.GLES20;

/**
 * One item picked from a list of texts (a title's text, a font, a colour, a path name); the shader
 * gets the index.
 */
public class GLFXParamSelection extends GLFXParameter {
    private final int mIndex;
    private final String[] mItems;

    public GLFXParamSelection(int index, String[] items) {
        mIndex = index;
        mItems = items;
    }

    public GLFXParamSelection(GLFXParamSelection other) {
        super(other);
        mIndex = other.mIndex;
        // The item array is cloned so that the copy's list is its own. The strings in it are
        // shared.
        mItems = other.mItems.clone();
    }

    @Override
    public String getType() {
        return CLParameterType.SELECTION.toString();
    }

    @Override
    public GLFXParamSelection copy() {
        return new GLFXParamSelection(this);
    }

    @Override
    public GLSLHandler getGLSLHandler() {
        return new GLSLUniformHandler(getGLName()) {
            @Override
            void setUniform(int location) {
                // The shader gets the index, not the text.
                GLES20.glUniform1i(location, mIndex);
            }
        };
    }

    public String getSelection() {
        // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
        return mItems[mIndex];
    }
}
