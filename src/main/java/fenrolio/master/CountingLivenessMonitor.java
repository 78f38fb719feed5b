/*
 * Console reactions to liveness checks from AbstractLivenessMonitor: warnings when nothing is
 * executing, and silence when that idleness is still acceptable.
 */
package fenrolio.master;

import fenrolio.AbstractLivenessMonitor;

public class CountingLivenessMonitor extends AbstractLivenessMonitor {

    public void discoveredNotExecuting() {
        System.out.println("Liveness warning: no one is executing at the moment...");
    }

    public void discoveredNotExecutingAndTimeout() {
        System.out.println("Liveness warning: no thread has been executing for " + ((System.currentTimeMillis() - getLastIdleTime()) / 60000.0) + " minutes");
    }

    public void discoverNotExecutingNotTimeout() {
        // Nothing has been executing for a while, but it's all cool
    }
}
