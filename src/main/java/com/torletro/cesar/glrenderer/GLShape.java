/*
 * Holds one shape's vertex positions and texture coordinates and draws them as a triangle strip
 * with a given shader program. A subclass fills mVerticesData, mTexCoordsData, mOriVerticesData
 * and mVerticesCount, then calls init, which copies the arrays into native-order direct float
 * buffers and resets both matrices. applyTransformMatrix replaces the model matrix, which draw
 * uploads as u_MMatrix, optionally with a Y flip applied after it. modifyVerticesData instead
 * multiplies a matrix into the vertex array itself and refreshes the buffer, and resetVerticesData
 * copies the original positions back into the array.
 */
package com.torletro.cesar.glrenderer;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLShape {
    private static final boolean DEBUG_LOG = false;
    private static void debugLog(String message) {
        if (DEBUG_LOG) {
            Log.v(TAG, message);
        }
    }
    
    private static final String TAG = "GLShape";
    
    /**
     * Built with the empty constructor and never initialised, so mVerticesCount stays -1 and draw
     * logs an error and returns without touching GL.
     */
    public static final GLShape INVALID_SHAPE = new GLShape();    
      
    protected float[] mModelMatrix = new float[16];
  
    // for revY
    protected float[] mRevYMatrix = new float[16];
    /**
     * Untransformed positions; resetVerticesData copies all of them over mVerticesData, so it must
     * be no longer than that array.
     */
    protected float[] mOriVerticesData;
    
    protected FloatBuffer mVertices = null;
    
    /**
     * Four floats per vertex (x, y, z, w), matching the 4-component a_position attribute and the
     * step of 4 in transformM.
     */
    protected float[] mVerticesData;
    /**
     * Two floats per vertex, matching the 2-component a_texCoords attribute.
     */
    protected float[] mTexCoordsData;
    
    /**
     * A negative value marks a shape that cannot be drawn; draw checks it before any GL call.
     */
    protected Integer mVerticesCount = -1;   
    
    protected FloatBuffer mTexCoords = null;
 
    protected GLShape() {
    }
    
    /**
     * Requires mVerticesData and mTexCoordsData to be set, since their lengths size the buffers.
     */
    protected final void init() {
    	debugLog("init");
    	if (mVertices != null) {
    	    mVertices.clear();
    	}
        // Four bytes per float, so 4 vertices of 4 floats give 16 floats and a 64-byte buffer;
        // native order is needed for GL to read the floats correctly.
        mVertices = ByteBuffer.allocateDirect(mVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding after the put lets glVertexAttribPointer read from the first vertex.
        mVertices.put(mVerticesData).position(0);
        
    	if (mTexCoords != null) {
    	    mTexCoords.clear();
    	}
        mTexCoords = ByteBuffer.allocateDirect(mTexCoordsData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoords.put(mTexCoordsData).position(0);
        
        // set matrix as identity
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.setIdentityM(mRevYMatrix, 0);
        // Element 5 scales y, so -1 mirrors y while leaving x, z and w unchanged.
        mRevYMatrix[5] = -1.0f;   
    }
    
    public void applyTransformMatrix(float[] transformMatrix) {
        debugLog("applyTransformMatrix[0~3]:"+transformMatrix[0]+", "+transformMatrix[1]+", "+transformMatrix[2]+", "+transformMatrix[3]);
        debugLog("applyTransformMatrix[4~7]:"+transformMatrix[4]+", "+transformMatrix[5]+", "+transformMatrix[6]+", "+transformMatrix[7]);
        debugLog("applyTransformMatrix[8~11]:"+transformMatrix[8]+", "+transformMatrix[9]+", "+transformMatrix[10]+", "+transformMatrix[11]);
        debugLog("applyTransformMatrix[12~15]:"+transformMatrix[12]+", "+transformMatrix[13]+", "+transformMatrix[14]+", "+transformMatrix[15]);
        // Copies as many floats as the argument holds, so more than 16 throws; fewer leaves the
        // rest of the old matrix in place.
        System.arraycopy(transformMatrix, 0, mModelMatrix, 0, transformMatrix.length);
    }    
    
    public void modifyVerticesData(float[] transformMatrix) {
        debugLog("modifyVerticesData[0~3]:"+transformMatrix[0]+", "+transformMatrix[1]+", "+transformMatrix[2]+", "+transformMatrix[3]);
        debugLog("modifyVerticesData[4~7]:"+transformMatrix[4]+", "+transformMatrix[5]+", "+transformMatrix[6]+", "+transformMatrix[7]);
        debugLog("modifyVerticesData[8~11]:"+transformMatrix[8]+", "+transformMatrix[9]+", "+transformMatrix[10]+", "+transformMatrix[11]);
        debugLog("modifyVerticesData[12~15]:"+transformMatrix[12]+", "+transformMatrix[13]+", "+transformMatrix[14]+", "+transformMatrix[15]);
        // The change is permanent: each call transforms the already transformed array, so calls
        // compose until resetVerticesData.
        transformM(transformMatrix, mVerticesData, mVertices);
        
    }
    
    private void transformM(float[] matM, float[]arrVertices, FloatBuffer buffer) {
        if(buffer == null) {
            Log.e(TAG, "buffer is null");
            return;
        }
        
        int count = 0;
        // count is the float offset of vertex i and advances by 4 each pass: 0, 4, 8, and so on.
        for (int i=0; i<mVerticesCount; i++) {
            // transform one vertex (x, y, z, w) in place
            Matrix.multiplyMV(arrVertices, count, matM, 0, arrVertices, count);
            count++;
            count++;
            count++;
            count++;
        }
        // clear sets the position back to 0, so the put overwrites the buffer from its start.
        buffer.clear();
        buffer.put(arrVertices).position(0);        
    }
    
    public void resetVerticesData() {
        debugLog("resetVerticesData");
        System.arraycopy(mOriVerticesData, 0, mVerticesData, 0, mOriVerticesData.length);
    }
    
    public void draw(int shaderProgram, boolean revY) {
        if (mVerticesCount < 0) {
            Log.e(TAG, "draw: invalid VerticesCount");
            return;
        }
        
        // Model matrix, optionally flipped on Y
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        int uniformMIndex = GLES20.glGetUniformLocation(shaderProgram, "u_MMatrix");
        GLRenderer.checkGlError("glGetUniformLocation");
        // Identity times the model matrix leaves m equal to mModelMatrix.
        Matrix.multiplyMM(m, 0, mModelMatrix, 0, m, 0);
        if (revY) {
          // The flip sits on the left, so it acts on positions after the model transform.
          Matrix.multiplyMM(m, 0, mRevYMatrix, 0, m, 0);
        }
        
        GLES20.glUniformMatrix4fv(uniformMIndex, 1, false, m, 0);
        GLRenderer.checkGlError("glUniformMatrix4fv");
          
        setupGLAttributeAndDraw(shaderProgram);         
    }
    
    protected void setupGLAttributeAndDraw(int shaderProgram) {
        int texCoords = GLES20.glGetAttribLocation(shaderProgram, "a_texCoords");
        GLRenderer.checkGlError("glGetAttribLocation");
        GLES20.glVertexAttribPointer(texCoords, 2, GLES20.GL_FLOAT, false,
                0, mTexCoords);
        GLRenderer.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(texCoords);
        GLRenderer.checkGlError("glEnableVertexAttribArray");
        
        int positionHandle = GLES20.glGetAttribLocation(shaderProgram, "a_position");
        GLRenderer.checkGlError("glGetAttribLocation");
        GLES20.glVertexAttribPointer(positionHandle, 4, GLES20.GL_FLOAT, false,
                0, mVertices);
        GLRenderer.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLRenderer.checkGlError("glEnableVertexAttribArray");
        
        // Draws mVerticesCount vertices from index 0 of both attribute arrays.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVerticesCount);
        GLRenderer.checkGlError("glDrawArrays");
    } 
    

}
