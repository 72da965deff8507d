/*
 * Drives a snow particle system implemented in a native library and turns it into plane shapes for
 * rendering. The constructor loads the library once per process and passes a fixed ParameterSnow
 * setup, sized for a 480 by 360 canvas, to native code. Each getShapeListAtTime call advances the
 * native simulation and resizes a reused list of particle objects to the native particle count. It
 * then refreshes each particle from native code and places one small plane per particle at the
 * matching screen position.
 */
package com.torletro.cesar.glfx;

import android.opengl.Matrix;

import com.torletro.cesar.glrenderer.GLPlane;
import com.torletro.cesar.glrenderer.GLShape;

import java.util.ArrayList;
import java.util.List;

public class GLFXParticleModifier implements GLFXModifierBase {

    private int mNativeFx;
    private static boolean mIsLibLoaded = false;
    
    private ParticleType mType;
    
    private ArrayList<ParticleSnow> mParticleList;
    private ArrayList<GLShape> mParticleShapeList;
    
    /**
     * Canvas size in particle units; field initializers run before the constructor body, so the
     * setup below already sees 480 and 360.
     */
    private float width = 480, height = 360;
    
    public enum ParticleType
    {
        ParticleSnow,
    }
    
    public GLFXParticleModifier(ParticleType type,String libPath) {
        
        mParticleList = new ArrayList<ParticleSnow>();
        
        loadLibrary(libPath);
        
        switch (type) {
        case ParticleSnow:
            ParameterSnow params = new ParameterSnow();
            params.wind        = 0.5f ;
            params.minSize     = 1 ;
            params.maxSize     = 1 ;
            params.minAlpha    = 1 ;
            params.maxAlpha    = 1 ;
            // 480 / 720 gives a scale of about 0.667.
            params.canvasScale = (float)width / 720f ;
            params.density     = 5.0f ;
            params.isRotate    = 0 ;
            params.isAdditiveAlpha = 0 ;
            // Particles are born along a strip the full canvas width at y = -10, and the death
            // region starts at y = -10 and extends 370 units, the canvas height plus 10.
            params.birthRegionX = 0 ;
            params.birthRegionY = -10 ;
            params.birthDepth   = 0 ;
            params.birthRegionSizeW = (float)width ;
            params.birthRegionSizeH = 0 ;
            params.deathRegionX = 0 ;
            params.deathRegionY = -10 ;
            params.deathRegionSizeW = (float)width ;
            params.deathRegionSizeH = (float)height + 10 ;
            params.aspectRatioX = 1 ;
            params.aspectRatioY = 1 ;
            setupParaticleSnow(params);
            break;

        default:
            break;
        }        
    }
    
    /**
     * Synchronized and guarded by a static flag, so only the first constructor call loads the
     * library and runs native_init; later calls skip both, whatever path they pass.
     */
    private synchronized static void loadLibrary(String binaryPath)
    {
        if(mIsLibLoaded == false)
        {
            mIsLibLoaded = true;
            System.load(binaryPath);
            native_init();
        }
    }
    
    /**
     * Per-particle values passed to updateParticleSnowAtIndex; only positionX and positionY are
     * read in Java code.
     */
    public class ParticleBasic
    {
        public float positionX, positionY; 
        public float positionZ, angle;
        
        public float velocityX, velocityY;
        public float angleSpeed;
        
        public float accelerationX, accelerationY;
        
        public float size;
        public float position2X, position2Y;
        public float velocity2X, velocity2Y;
        
        public int   alpha;
    }
    
    public class ParticleSnow extends ParticleBasic
    {
        public int   life;
        public float velocityBound;
        public int   snowType;
    }
    
    public class ParameterSnow
    {
        float  wind;
        float  density;
        float  minSize, maxSize;
        int    minAlpha, maxAlpha;
        int    isRotate;
        int    isAdditiveAlpha;
        float  canvasScale;
        float  birthRegionX, birthRegionY;
        float  birthRegionSizeW, birthRegionSizeH;
        float  birthDepth;
        float  deathRegionX, deathRegionY;
        float  deathRegionSizeW, deathRegionSizeH;
        int    aspectRatioX, aspectRatioY;
    }
    
    @SuppressWarnings("unused")
    private final native static void native_init();
    private final native void native_finalize();
    private final native int  getParticleCount();
    private final native void setupParaticleSnow(ParameterSnow params);
    private final native void updateParticleList(int frameTime);
    private final native void updateParticleSnowAtIndex(ParticleSnow snow, int index);
    
    @Override
    public List<GLShape> getShapeListAtTime(long time) { 
                
        // The time is divided by 1000 and truncated to int before reaching native code; for
        // example, 2,500,999 becomes 2500.
        updateParticleList((int)(time / 1000));
        
        final int count = getParticleCount();
        
        // remove additional particles
        while (mParticleList.size() > count) {
            mParticleList.remove(mParticleList.size()-1);
        }
        
        // add new particles or update existing particles
        for (int i = 0; i < count; i++) {
            if (i >= mParticleList.size()) {
                ParticleSnow snow = new ParticleSnow();
                updateParticleSnowAtIndex(snow, i);
                mParticleList.add(snow);
            } else {
                updateParticleSnowAtIndex(mParticleList.get(i), i);
            }
        }
        
        if (mParticleShapeList == null)
            mParticleShapeList = new ArrayList<GLShape>();
        
        float[] matrix = new float[16];
        for (int i = 0; i < count; i++) {

            GLShape shape = null;
            if (i >= mParticleShapeList.size()) {
                shape = new GLPlane.Builder().setWidthAndHeight(0.04f, 0.04f).build();
                mParticleShapeList.add(shape);
            } else {
                shape = mParticleShapeList.get(i);
            }
            
            ParticleSnow snow = mParticleList.get(i);  
            Matrix.setIdentityM(matrix, 0);
            // translation vector units: -1 => left/bottom border of the screen, 1 => right/top border of the screen
            Matrix.translateM(matrix, 0, 1 - snow.positionX / width * 2, 1 - snow.positionY / height * 2, 0);           
            shape.applyTransformMatrix(matrix);
        }
        
        // remove additional shapes
        while (mParticleShapeList.size() > count) {
            mParticleShapeList.remove(mParticleShapeList.size()-1);
        }
        
        // The same list instance is returned on every call, and the next call changes it.
        return mParticleShapeList;
    }
}
