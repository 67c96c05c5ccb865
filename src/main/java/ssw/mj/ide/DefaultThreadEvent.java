/*
 * Holds timing data for a monitored task: the start time and the time of the latest report, in
 * milliseconds since the epoch, and a count of reports. DefaultThreadMonitor fills the protected
 * fields directly.
 */
package ssw.mj.ide;

import java.io.Serializable;
import java.util.Date;

public class DefaultThreadEvent implements ThreadEvent, Serializable {
  protected final Object source;
  protected long start, when;
  protected int frequency;

  protected DefaultThreadEvent(Object source) {
    this.source=source;
  }

  public Object getSource() {
    return source;
  }

  public long getStart() {
    return start;
  }

  public Date getStartDate() {
    return new Date(start);
  }

  public long getWhen() {
    return when;
  }

  public Date getWhenDate() {
    return new Date(when);
  }

  public long getDuration() {
    // Before the first report when is still 0, so this value is negative until then.
    return when-start;
  }

  public int getFrequency() {
    return frequency;
  }

  public String toString() {
    return new StringBuffer(getClass().getName())
      .append("[source=").append(getSource())
      .append(",start=").append(getStartDate())
      .append(",duration=").append(getDuration())
      .append(",frequency=").append(getFrequency())
      .append("]").toString();
  }
}
