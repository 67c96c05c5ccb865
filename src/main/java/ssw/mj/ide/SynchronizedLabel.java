package ssw.mj.ide;

import java.awt.EventQueue;

import javax.swing.JLabel;

/**
 * setText may be called from any thread; calls off the event thread are applied later on it.
 */
class SynchronizedLabel extends JLabel implements Runnable
{
	private volatile String newText;
//---------------------------------------------------------------------------------------------------------------
	/*package*/ SynchronizedLabel(String text, int align)
	{
		super(text,align);
	}
//---------------------------------------------------------------------------------------------------------------
	public void setText(String text)
	{
		// The event thread stores its text too, so a queued run that comes later shows it and not
		// an older text.
		if (EventQueue.isDispatchThread())
			super.setText(newText = text);
		else
		{
			// Only the latest text is kept, so several quick calls each end up showing the last
			// one.
			newText = text;
			EventQueue.invokeLater(this);
		}
	}
//---------------------------------------------------------------------------------------------------------------
	public void run()
	{
		super.setText(newText);
	}
//---------------------------------------------------------------------------------------------------------------
}
