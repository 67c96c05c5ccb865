/*
 * Lets the mouse wheel step through a combo box's entries, wrapping at both ends; one shared
 * instance serves any number of boxes.
 */
package ssw.mj.ide;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComboBox;

/** ComboBoxScroller - scroll combo box entries by mouse wheel.
 */
class ComboBoxScroller
implements MouseWheelListener {
  static final ComboBoxScroller instance = new ComboBoxScroller();

  public void mouseWheelMoved(MouseWheelEvent e) {
    JComboBox source = (JComboBox)e.getSource();
    if (!source.isEnabled()) return;

    // Only the sign of the rotation counts, one entry per event. With 3 items, down from 2 gives 0
    // and up from 0 gives 2; with no selection nothing changes.
    int n = e.getWheelRotation(), length, index;
    if ((index = source.getSelectedIndex()) >= 0) {
      length = source.getItemCount();
      if (n > 0) {
        if (++index == length) index = 0;
      } else if (n < 0 && --index == -1)
        index += length;
      source.setSelectedIndex(index);
    }
  }
}
