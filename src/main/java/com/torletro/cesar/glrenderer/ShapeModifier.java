/*
 * Adds, indexes, counts and clears a list of GLShape objects.
 */
package com.torletro.cesar.glrenderer;

public interface ShapeModifier {
  public void addShape(GLShape shape);    
  GLShape shapeAt(int i);
  int shapeCount();
  void clearShapeList();
}
