/*
 * Empty ThreadListener implementation whose toString gives the runtime class name.
 */
package ssw.mj.ide;

public class ThreadAdapter implements ThreadListener
{
	public void threadWorking(ThreadEvent e)
	{	}

	public void threadFinished(ThreadEvent e)
	{	}

	public String toString()
	{
		return getClass().getName();
	}
}
