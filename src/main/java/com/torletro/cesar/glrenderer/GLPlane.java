package com.torletro.cesar.glrenderer;

/**
 * Rectangle centred on the origin, drawn as a 4-vertex triangle strip; by default it covers the
 * whole view (-1..1 on both axes).
 */
public class GLPlane extends GLShape {

    private GLPlane(float width, float height) {
        float x = width / 2, y = height / 2;
        // The vertices are in strip order: bottom-left, bottom-right, top-left, top-right, with w
        // = 1. The 2 x 2 default gives x and y in -1..1.
        mVerticesData = new float[] {
                -x, -y, 0, 1,
                 x, -y, 0, 1,
                -x,  y, 0, 1,
                 x,  y, 0, 1 };
        // This separate copy keeps the vertices as built when mVerticesData is changed.
        mOriVerticesData = mVerticesData.clone();
        // Texture (0,0) sits on the bottom-left vertex and (1,1) on the top-right vertex.
        mTexCoordsData = new float[] {
                0, 0,
                1, 0,
                0, 1,
                1, 1 };
        mVerticesCount = 4;
        init();
    }

    public static class Builder {
        private float mWidth = 2, mHeight = 2;

        public Builder setWidthAndHeight(float width, float height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public GLPlane build() {
            return new GLPlane(mWidth, mHeight);
        }
    }
}
