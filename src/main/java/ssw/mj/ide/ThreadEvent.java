/*
 * Declares accessors for a thread event's source, start, when, duration and frequency.
 */
package ssw.mj.ide;

import java.util.Date;

public interface ThreadEvent
{
	Object getSource();
	long getStart();
	Date getStartDate();
	long getWhen();
	Date getWhenDate();
	long getDuration();
	int getFrequency();
}
