/*
 * Watches whether any job is executing. Communicator threads report each job's start and end; a
 * daemon thread checks every CHECK_PERIOD milliseconds and, while nothing is executing, reacts:
 * discoveredNotExecuting on the first check that finds it so, then
 * discoveredNotExecutingAndTimeout once idle for longer than the timeout (seconds), otherwise
 * discoverNotExecutingNotTimeout.
 */
package fenrolio;

import java.util.function.IntSupplier;

public abstract class AbstractLivenessMonitor implements Runnable {

    static long CHECK_PERIOD = 10000;
    private int executing = 0;
    private boolean discovered = false;
    private long lastIdleTime = System.currentTimeMillis();
    private IntSupplier timeout;

    public abstract void discoveredNotExecuting();

    public abstract void discoveredNotExecutingAndTimeout();

    public abstract void discoverNotExecutingNotTimeout();

    /** When execution last stopped */
    public synchronized long getLastIdleTime() {
        return lastIdleTime;
    }

    public synchronized void jobStarted() {
        executing++;
        discovered = false;
    }

    public synchronized void jobEnded() {
        if (--executing == 0) {
            lastIdleTime = System.currentTimeMillis();
        }
    }

    public void start(IntSupplier timeout) {
        this.timeout = timeout;
        Thread thread = new Thread(this, "Liveness monitor");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(CHECK_PERIOD);
            } catch (InterruptedException ex) {
                return;
            }
            check();
        }
    }

    private synchronized void check() {
        if (executing > 0) {
            return;
        }
        if (!discovered) {
            discovered = true;
            discoveredNotExecuting();
        } else if (System.currentTimeMillis() - lastIdleTime > timeout.getAsInt() * 1000L) {
            discoveredNotExecutingAndTimeout();
        } else {
            discoverNotExecutingNotTimeout();
        }
    }
}
