/*
 * Runs a task on its own thread and uses a Swing timer to report to a listener, periodically while
 * the task works and once when it finishes. A single event object is shared by all runs: each
 * start resets its start time and count, and each report stamps the time and raises the count.
 * Timer callbacks and the finish report both run on the event dispatch thread.
 */
package ssw.mj.ide;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class DefaultThreadMonitor implements ThreadMonitor, ActionListener {
  protected final DefaultThreadEvent event;
  /**
   * Fires every second until setDelay changes the period.
   */
  protected final Timer timer=new Timer(1000, this);
  protected ThreadListener listener;
  protected Thread thread;
  protected volatile boolean stop;

  public DefaultThreadMonitor() {
    event=new DefaultThreadEvent(this);
  }

  public DefaultThreadMonitor(ThreadListener listener) {
    this();
    setThreadListener(listener);
  }

  public DefaultThreadMonitor(ThreadListener listener, int delay) {
    this();
    setThreadListener(listener);
    setDelay(delay);
  }

  public void setThreadListener(ThreadListener listener) {
    this.listener=listener;
  }

  public ThreadListener getThreadListener() {
    return listener;
  }

  public void setDelay(int delay) {
    timer.setDelay(delay);
  }

  public int getDelay() {
    return timer.getDelay();
  }

  public Thread start(final Runnable doRun) {
    if(timer.isRunning()) timer.stop();

    thread=new Thread() {
      public void run() {
        doRun.run();
        // After stop(), no threadFinished is sent. The task itself still runs to completion; stop
        // only sets this flag and halts the timer. A worker that a later start replaced sends none
        // either.
        if(!stop && thread==this) EventQueue.invokeLater(new Runnable() {
          public void run() {
            timer.stop();
            listener.threadFinished(getEvent());
          }
        });
      }
    };

    // The event is reused across runs, so its start time and count restart here.
    event.start=System.currentTimeMillis();
    event.frequency=0;
    stop=false;
    thread.start();
    timer.start();
    return thread;
  }

  public void stop() {
    if(!stop) {
      stop=true;
      timer.stop();
    }
  }

  public boolean isRunning() {
    return timer.isRunning();
  }

  /**
   * Every report passes through here, threadWorking and threadFinished alike, so frequency
   * includes the final report.
   */
  protected ThreadEvent getEvent() {
    event.when=System.currentTimeMillis();
    event.frequency++;
    return event;
  }

  public void actionPerformed(ActionEvent e) {
    // Once the worker has ended, the timer stops itself without a report; the finish report comes
    // from the runnable the worker queued.
    if(thread.isAlive()) {
      listener.threadWorking(getEvent());
    } else {
      timer.stop();
    }
  }

  public String toString() {
    return new StringBuffer(getClass().getName())
      .append("[listener=").append(getThreadListener())
      .append(",delay=").append(getDelay())
      .append("]").toString();
  }
}
