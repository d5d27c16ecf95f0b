/*
 * Declares one callback that places a component at a given position and size.
 */
package seltato;

import java.awt.Component;

interface BoundsSetter {
  public void applyBounds(Component comp, int x, int y, int width, int height);
}
