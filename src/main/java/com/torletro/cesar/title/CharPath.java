package com.torletro.cesar.title;

/**
 * One character's place at a point of its motion: top-left corner (reference-view pixels), scale,
 * rotation (degrees, clockwise) and alpha (0..255).
 */
public class CharPath {
    public float x;
    public float y;
    /**
     * The defaults leave a character unscaled, unrotated and fully opaque.
     */
    public float ratioW = 1f;
    public float ratioH = 1f;
    public float degree = 0f;
    public float alpha = 255f;
}
