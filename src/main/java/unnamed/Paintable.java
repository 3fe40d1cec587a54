package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A graphic that can paint itself at a given position and report its size.
 */
public interface Paintable
{
  /**
   * anchor takes Graphics anchor constants that position the graphic relative to x and y.
   */
  public void paint(Graphics g, int x, int y, int anchor);
  
  public int getWidth();
  public int getHeight();
}
