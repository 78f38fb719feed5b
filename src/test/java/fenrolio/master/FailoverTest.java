/*
 * Runs a real master and two worker processes on one job whose marker file makes the first worker
 * to create it halt with exit code 1. The job must still come back squared from the other worker.
 * After that, the master reports one active worker, and terminate ends the survivor.
 */
package fenrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import fenrolio.master.TestJobs.Params;
import fenrolio.master.TestJobs.Result;
import fenrolio.monitor.StateHolder;

public class FailoverTest {

    @Test(timeout = 60000)
    public void theJobOfAWorkerThatFailsIsDoneByAnother() throws Exception {
        TestJobs jobs = TestJobs.startMaster();
        SanchoManager manager = jobs.manager;
        Process[] workers = TestJobs.startWorkers(2);
        File marker = new File("target/crash-" + System.nanoTime());
        jobs.set(new Params(6, null, 0, marker.getPath()));
        manager.enable();
        Result result = (Result) manager.getNextResponseOrdered();
        assertEquals(36, result.square);
        assertTrue(marker.delete());
        // The worker whose pid is not on the result is the one that halted.
        Process failed = workers[0].pid() == result.pid ? workers[1] : workers[0];
        assertEquals(1, failed.waitFor());
        assertEquals(1, StateHolder.state.activeWorkers);
        manager.terminate();
        assertTrue(workers[0].waitFor(20, TimeUnit.SECONDS) && workers[1].waitFor(20, TimeUnit.SECONDS));
    }
}
