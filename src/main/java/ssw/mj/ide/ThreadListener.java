/*
 * Event listener with threadWorking and threadFinished callbacks, each receiving a ThreadEvent.
 */
package ssw.mj.ide;

import java.util.EventListener;

public interface ThreadListener extends EventListener
{
	void threadWorking(ThreadEvent e);
	void threadFinished(ThreadEvent e);
}
