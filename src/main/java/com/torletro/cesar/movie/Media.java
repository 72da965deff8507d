package com.torletro.cesar.movie;

/**
 * A media file placed in a movie, with the angles it is turned by when drawn.
 */
public class Media {
    public enum RotationAngleX {
        ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
    }

    public enum RotationAngleY {
        ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
    }

    public enum RotationAngleZ {
        ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
    }

    private String mPath;
    // Degrees
    private float mRotationAngleX;
    /**
     * Like X, it is set only through setRotationAngle, so each angle is 0, 90, 180 or 270.
     */
    private float mRotationAngleY;
    private float mRotationAngleZ;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public float getRotationAngleX() {
        return mRotationAngleX;
    }

    public float getRotationAngleY() {
        return mRotationAngleY;
    }

    public float getRotationAngleZ() {
        return mRotationAngleZ;
    }

    /**
     * Each angle is a quarter turn count: ROTATION_90 is 90 degrees.
     */
    public void setRotationAngle(RotationAngleX x, RotationAngleY y, RotationAngleZ z) {
        // The ordinal times 90: ROTATION_270 has ordinal 3, giving 270. Reordering the enum
        // constants would change the angles.
        mRotationAngleX = 90.0f * x.ordinal();
        mRotationAngleY = 90.0f * y.ordinal();
        mRotationAngleZ = 90.0f * z.ordinal();
    }

    /**
     * Frees what the media holds for drawing; a plain file holds nothing.
     */
    public void release() {
    }
}
