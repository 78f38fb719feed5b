/*
 * Drives one monitor through busy, idle, timed-out and busy-again states with real sleeps.
 * CHECK_PERIOD is cut to 100 ms and the timeout is 1 second. The test then checks the order of
 * reactions the monitor's check loop records.
 */
package fenrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LivenessMonitorTest {

    @Test
    public void reactsWhileNothingIsExecuting() throws Exception {
        List<String> reactions = new CopyOnWriteArrayList<String>();
        AbstractLivenessMonitor monitor = new AbstractLivenessMonitor() {
            public void discoveredNotExecuting() {
                reactions.add("idle");
            }

            public void discoveredNotExecutingAndTimeout() {
                reactions.add("timeout");
            }

            public void discoverNotExecutingNotTimeout() {
                reactions.add("not yet");
            }
        };
        AbstractLivenessMonitor.CHECK_PERIOD = 100;
        monitor.jobStarted();
        monitor.start(() -> 1);
        // A job is executing for about three checks, so no check may react.
        Thread.sleep(350);
        assertTrue(reactions.isEmpty());
        long stopped = System.currentTimeMillis();
        monitor.jobEnded();
        assertTrue(monitor.getLastIdleTime() >= stopped);
        // The first idle check reports "idle", and later ones report "not yet" while less than 1
        // second has passed since jobEnded.
        Thread.sleep(550);
        assertEquals("idle", reactions.get(0));
        assertEquals("not yet", reactions.get(1));
        assertTrue(!reactions.contains("timeout"));
        // About 1.35 seconds after jobEnded, checks exceed the 1000 ms timeout.
        Thread.sleep(800);
        assertEquals("timeout", reactions.get(reactions.size() - 1));
        // jobStarted clears discovered, so the next idle check reports "idle" again rather than a
        // timeout.
        monitor.jobStarted();
        monitor.jobEnded();
        reactions.clear();
        Thread.sleep(150);
        assertEquals("idle", reactions.get(0));
    }
}
