package com.torletro.cesar.glfx;

import android.opengl.GLES20;

/**
 * Handler of a parameter that is one shader uniform: sets it on each draw from the parameter's
 * current value and the effect's progress (0..1 through its time span).
 */
abstract class GLSLUniformHandler extends GLSLHandler {
    float mProgress;

    GLSLUniformHandler(String glName) {
        super(glName);
    }

    @Override
    public void doWork(int progId) {
        // The location is looked up by name on every draw. A name the program lacks gives -1, and
        // GL ignores a set at -1 with no error.
        setUniform(GLES20.glGetUniformLocation(progId, mGLName));
    }

    abstract void setUniform(int location);

    @Override
    public void init(boolean async) {
    }

    @Override
    public void doRelease() {
    }

    @Override
    public void setProgress(float p) {
        mProgress = p;
    }
}
