/*
 * Runs the master with two in-process Executors as its local pool instead of worker processes.
 * Three jobs go out, the first sleeping 50 ms, and their squares must come back in job order.
 * terminate must then return within the timeout.
 */
package fenrolio.master;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import fenrolio.Executor;
import fenrolio.ExecutorStub;
import fenrolio.master.TestJobs.Params;
import fenrolio.master.TestJobs.Result;

public class LocalPoolTest {

    @Test(timeout = 30000)
    public void aLocalPoolRunsJobsAndTerminateReturns() throws Exception {
        TestJobs jobs = TestJobs.startMaster();
        SanchoManager manager = jobs.manager;
        manager.setLocalPool(new ExecutorStub[] {new Executor(), new Executor()}, 2);
        jobs.set(new Params(1, null, 50, null), new Params(2, null, 0, null), new Params(3, null, 0, null));
        manager.enable();
        for (int i = 0; i < 3; i++) {
            assertEquals((i + 1) * (i + 1), ((Result) manager.getNextResponseOrdered()).square);
        }
        manager.terminate();
    }
}
