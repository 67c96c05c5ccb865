/*
 * Draws a filled circle in the set color over a darker copy shifted one pixel right and down,
 * giving a small dot with a shadow; setColor must be called before the first paint.
 */
package ssw.mj.ide;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class CircleIcon implements Icon {
  private static final int diameter = 12;
  private static final int shadowWidth = 1;

  private Color color, shadowColor;

  public int getIconHeight() {
    return diameter + shadowWidth;
  }

  public int getIconWidth() {
    return diameter + shadowWidth;
  }

  void setColor(Color color) {
    this.color = color;
    shadowColor = color.darker();
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.setColor(shadowColor);
    g.fillOval(x + shadowWidth, y + shadowWidth, diameter, diameter);
    g.setColor(color);
    g.fillOval(x, y, diameter, diameter);
  }
}
