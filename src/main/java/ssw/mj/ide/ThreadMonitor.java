package ssw.mj.ide;

/**
 * start returns the Thread it runs r on.
 */
public interface ThreadMonitor
{
   void setThreadListener(ThreadListener l);
   ThreadListener getThreadListener();
   void setDelay(int delay);
   int getDelay();
   Thread start(Runnable r);
   void stop();
   boolean isRunning();
}
