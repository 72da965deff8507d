/*
 * Operations a render node offers: setup for a view size and GLES version, per-frame timing
 * preparation, a draw call that takes texture name and ID arrays plus matrices, access to its
 * output framebuffer and texture, and release.
 */
package com.torletro.cesar.glrenderer;

public interface GLRendererObjInterface {
    public void init(int viewWidth, int viewHeight, boolean isGLESRendering30);

    /**
     * GLRendererObj treats these two ints as the view width and height.
     */
    public void predrawRenderObj(int buffercount, int bufferHandler);

    public void prepare(long startTime, long endTime, long timeUS, int viewWidth, int viewHeight, boolean isFirst, boolean isToParent);

    public void drawRenderObj(boolean isFirst,
                              String[] oesNameList,
                              int[] oesIDList,
                              String[] fboNameList,
                              int[] fboIDList,
                              float[] projectionMatrix,
                              float[] viewMatrix);

    public Integer getOutFBTexID();

    public Integer getOutFBObj();

    public void setIsOESInput(boolean isOESInput);

    public void release();

    ShapeModifier asShapeModifier();
}
