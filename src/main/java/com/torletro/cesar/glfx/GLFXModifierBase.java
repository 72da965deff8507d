package com.torletro.cesar.glfx;

import com.torletro.cesar.glrenderer.GLShape;

import java.util.List;

/**
 * An effect that supplies its own shapes, placed for a point in time (µs).
 */
public interface GLFXModifierBase {
    /**
     * The time is in microseconds, like the timeUs of a frame being prepared.
     */
    public List<GLShape> getShapeListAtTime(long time);
}
