package ssw.mj.ide;

/**
 * start returns the Thread it runs r on; setDelay's parameter is named frequency.
 */
public interface ThreadMonitor
{
   void setThreadListener(ThreadListener l);
   ThreadListener getThreadListener();
   void setDelay(int frequency);
   int getDelay();
   Thread start(Runnable r);
   void stop();
   boolean isRunning();
}
