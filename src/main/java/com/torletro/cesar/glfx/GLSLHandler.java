/*
 * Abstract hook a parameter returns to bind itself to a shader program, with mGLName holding the
 * uniform name.
 */
package com.torletro.cesar.glfx;

public abstract class GLSLHandler {
    String mGLName;
    abstract public void doWork(int progId);
    abstract public void init(boolean async);
    abstract public void doRelease();
    abstract public void setProgress(float p);
    GLSLHandler(String glName){
        mGLName = glName;
    }
}
