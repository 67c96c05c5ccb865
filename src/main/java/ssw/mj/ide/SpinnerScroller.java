/*
 * A shared mouse wheel listener that moves a JSpinner one model step per event: down gives the
 * next value and up the previous one, and disabled spinners are ignored.
 */
package ssw.mj.ide;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

class SpinnerScroller implements MouseWheelListener
{
	static final SpinnerScroller instance = new SpinnerScroller();
//---------------------------------------------------------------------------------------
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		JSpinner source = (JSpinner) e.getSource();

		if (!source.isEnabled())
			return;

		int n = e.getWheelRotation();
		SpinnerModel model = source.getModel();
		Object value;

		if (n > 0) // scroll down
		{
			// A null value marks the model's bound, so the value stays unchanged.
			if ((value = model.getNextValue()) != null)
				model.setValue(value);
		}
		else if (n < 0) // scroll up
		{
			if ((value = model.getPreviousValue()) != null)
				model.setValue(value);
		}
	}
//---------------------------------------------------------------------------------------
}
