package ssw.mj.ide;

import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * Translates mouse wheel events to scrollbar events on the viewport.
 */
class ComponentScroller implements MouseWheelListener
{
    private static final int xScroll = 20; // horizontal scroll delta
    private static final int yScroll = 40; // vertical scroll delta
    private final JViewport viewport;



    // Creates a handler for mouse wheel events that scrolls the specified viewport.

    ComponentScroller(JViewport viewport)
    {
        this.viewport = viewport;
    }



    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // The listener has to be registered on a JComponent, or this cast fails.
        JComponent view = (JComponent)e.getSource();
        if (!view.isEnabled()) return;
        Rectangle rect = viewport.getViewRect();
        // Vertical scrolling wins whenever the view is taller than the visible area. One wheel
        // notch down moves 40 pixels.
        if (view.getHeight() > rect.height) // vertical move
        {
            rect.y += yScroll * e.getWheelRotation();
            view.scrollRectToVisible(rect);
        } else if (view.getWidth() > rect.width) { // horizontal move
            rect.x += xScroll * e.getWheelRotation();
            view.scrollRectToVisible(rect);
        }
    }
}
