/*
 * Base type for an effect parameter, holding a display name, shader uniform name, GL binding kind,
 * progress interpolation mode and cycle, and a data type. Subclasses override getType and
 * getGLSLHandler, which here return an empty string and null. copy() and the copy constructor
 * duplicate the fields, while toMap and the Map constructor convert to and from a map keyed by
 * field name.
 */
package com.torletro.cesar.glfx;

import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.HashMap;
import java.util.Map;

public class GLFXParameter {
    private String mName = null;
    private String mGLName = null;
    private String mGLType = GLType.NONE.toString();
    private String mProgressMode = Interpolation.NONE.toString();
    /**
     * Kept as a one-element array. The copy constructor copies the value into its own array, but
     * toMap puts this array itself in the map and the Map constructor adopts it, so a map round
     * trip shares it with the source.
     */
    private float[] mProgressCycle = {1.f};
    private String mDataType = null;
    
    private static final String TAG = "GLFXParameter";

    public enum GLType
    {
        NONE,
        UNIFORM,
    }
    
    public enum CLParameterType
    {
        INT,
        COLOR,
        TEXTURE,
        FLOAT,
        BOOLEAN,
        SELECTION,
        BOUNDINGBOX,
    }
    
    /**
     * Each constant keeps one interpolator instance that every parameter using that mode shares;
     * NONE carries null, so getInterpolator returns null for it.
     */
    public enum Interpolation
    {
        NONE(null),
        LINEAR(new LinearInterpolator()),
        CYCLE(new CycleInterpolator(1.0f)),
        OVERSHOOT(new OvershootInterpolator()),
        DECELERATE(new DecelerateInterpolator()),
        BOUNCE(new BounceInterpolator()),
        ANTICIPATEOVERSHOOT(new AnticipateOvershootInterpolator()),
        ANTICIPATE(new AnticipateInterpolator()),
        ACCELERATE(new AccelerateInterpolator()),
        ACCELERATEDECELERATE(new AccelerateDecelerateInterpolator());

        private Interpolation(final Interpolator interpolator) {
            mInterpolator = interpolator;
        }
        private final Interpolator mInterpolator;

        public Interpolator getInterpolator() {
            return mInterpolator;
        }
    }
    
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
    
    public String getType() {
        return "";
    }

    public GLFXParameter() {
    
    }
    
    public String getGLName() {
        return mGLName;
    }
    
    public void setGLName(String glName) {
        mGLName = glName;
    }
    
    public String getGLType() {
        return mGLType;
    }
    
    public void setGLType(String glType) {
        mGLType = glType;
    }
    
    public GLSLHandler getGLSLHandler(){
        return null;
    }

    public GLFXParameter(GLFXParameter other) {
        // copy/clone fields not only reference
        mGLName = other.mGLName;
        mGLType = other.mGLType;
        mName = other.mName;
        mProgressMode = other.mProgressMode;
        mProgressCycle[0] = other.mProgressCycle[0];
        mDataType = other.mDataType;
    }
    
    public GLFXParameter copy() {
        return new GLFXParameter(this);
    }

    public String getProgressMode() {
        return mProgressMode;
    }

    /**
     * A null mode is stored as "NONE"; any other string is kept unchecked, even one that names no
     * Interpolation constant.
     */
    public void setProgressMode(String mode) {
        if(mode == null)
            mProgressMode = Interpolation.NONE.toString();
        else
            mProgressMode = mode;
    }

    public void setProgressCycle(float cycle) {
        mProgressCycle[0] = cycle;
    }

    public float getProgressCycle() {
        return mProgressCycle[0];
    }

    public void setDataType(String dataType) {
        mDataType = dataType;
    }

    public String getDataType() {
        return mDataType;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();

        // known fields
        map.put("mName", mName);
        map.put("mGLName", mGLName);
        map.put("mGLType", mGLType);
        map.put("mProgressMode", mProgressMode);
        map.put("mProgressCycle", mProgressCycle);
        map.put("mDataType", mDataType);

        return map;
    }

    /**
     * A missing key sets its field to null, replacing the field-initializer defaults, and a value
     * of the wrong type throws ClassCastException; a null map leaves all defaults in place.
     */
    public GLFXParameter(Map<String, Object> map) {
        if (map == null) {
            Log.e(TAG, "GLFXParameter(map): invalid input");
            return;
        }

        mName = (String) map.get("mName");
        mGLName = (String) map.get("mGLName");
        mGLType = (String) map.get("mGLType");
        mProgressMode = (String) map.get("mProgressMode");
        mProgressCycle = (float[]) map.get("mProgressCycle");
        mDataType = (String) map.get("mDataType");
    }
}
