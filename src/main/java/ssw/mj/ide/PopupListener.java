package ssw.mj.ide;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a popup menu over the component on the platform's popup trigger (mouse press or release)
 * and on the context menu key.
 */
class PopupListener extends MouseAdapter implements KeyListener {
  private final JPopupMenu menu;

  PopupListener(JPopupMenu menu) {
    this.menu = menu;
  }

  public void mousePressed(MouseEvent e) {
    maybeShowPopup(e);
  }

  public void mouseReleased(MouseEvent e) {
    maybeShowPopup(e);
  }

  private void maybeShowPopup(MouseEvent e) {
    if (e.isPopupTrigger()) menu.show(e.getComponent(), e.getX(), e.getY());
  }

  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
      // Without a mouse position, the menu opens in the middle of the component.
      Component c = e.getComponent();
      menu.show(c, c.getWidth() / 2, c.getHeight() / 2);
      e.consume();
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }
}
