/*
 * A ThreadListener that forwards each event to the listeners kept in a LinkedList, in the order
 * they were added. Dispatch loops over a cached array. add, remove and clear discard that array
 * whenever the list changes, and getListeners rebuilds it on demand. A listener that changes the
 * list during dispatch therefore does not alter the loop in progress.
 */
package ssw.mj.ide;

import java.util.LinkedList;

public class ThreadListenerList implements ThreadListener
{
	private LinkedList listenerList = new LinkedList();
	private ThreadListener[] listenerArray = null;
//--------------------------------------------------------------------------------------------------
	public boolean add(ThreadListener listener)
	{
		// LinkedList.add accepts duplicates, so a listener added twice is called twice, and remove
		// drops only its first occurrence.
		if (listenerList.add(listener))
		{
			listenerArray = null;
			return true;
		}
		return false;
	}
//--------------------------------------------------------------------------------------------------
	public boolean remove(ThreadListener listener)
	{
		if (listenerList.remove(listener))
		{
			listenerArray = null;
			return true;
		}
		return false;
	}
//--------------------------------------------------------------------------------------------------
	public void clear()
	{
		listenerList.clear();
		listenerArray = null;
	}
//--------------------------------------------------------------------------------------------------
	public boolean contains(ThreadListener listener)
	{
		return listenerList.contains(listener);
	}
//--------------------------------------------------------------------------------------------------
	public int size()
	{
		return listenerList.size();
	}
//--------------------------------------------------------------------------------------------------
	public ThreadListener[] getListeners()
	{
		if (listenerArray == null) // listener list has changed
		{
			listenerArray = new ThreadListener[listenerList.size()];
			if (listenerArray.length > 0)
				listenerList.toArray(listenerArray);
		}
		// The cached array itself is returned and shared by all callers until the next change to
		// the list.
		return listenerArray;
	}
//--------------------------------------------------------------------------------------------------
	public void threadWorking(ThreadEvent e)
	{
		ThreadListener[] listeners = getListeners();
		for (int i=0; i < listeners.length; i++)
			listeners[i].threadWorking(e);
	}
//--------------------------------------------------------------------------------------------------
	public void threadFinished(ThreadEvent e)
	{
		ThreadListener[] listeners = getListeners();
		for (int i=0; i < listeners.length; i++)
			listeners[i].threadFinished(e);
	}
//--------------------------------------------------------------------------------------------------
	public String toString()
	{
		return new StringBuffer(getClass().getName()).
			append("[listeners=").append(listenerList).append("]").toString();
	}
//--------------------------------------------------------------------------------------------------
}
