/*
 * Shares one master and two worker processes, started once in start, across all tests. Because
 * JUnit's test order is not fixed, each test calls nextRound and then set to give itself a fresh
 * job list. The class teardown checks that terminate marks every worker dead and ends the
 * processes. One test builds its own Master to check waking in getR.
 */
package fenrolio.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import fenrolio.MasterStub;
import fenrolio.ResourceBrokerStub;
import fenrolio.monitor.SanchoState;
import fenrolio.monitor.StateHolder;
import fenrolio.master.TestJobs.Params;
import fenrolio.master.TestJobs.Result;

/** A master program with two workers, started as separate processes through FenroLio.main */
public class SanchoManagerTest {

    static TestJobs jobs;
    static SanchoManager manager;
    static Process[] workers;

    @BeforeClass
    public static void start() throws Exception {
        jobs = TestJobs.startMaster();
        manager = jobs.manager;
        // Registered before the workers start, for aRegisteredResourceReachesTheWorkers.
        ResourceRegistry.registerResource("offset", 1000);
        workers = TestJobs.startWorkers(2);
        manager.enable();
    }

    @AfterClass
    public static void terminateEndsTheWorkers() throws Exception {
        manager.nextRound();
        jobs.set(new Params(8, null, 500, null));
        // Waits until the 500 ms job is handed out, so terminate runs while a worker is busy.
        while (jobs.handedOut() == 0) {
            Thread.sleep(10);
        }
        manager.terminate();
        for (Object[] row : StateHolder.state.workersTableModel.rowData.values()) {
            assertEquals("Dead", row[3]);
        }
        for (Process worker : workers) {
            assertTrue(worker.waitFor(20, TimeUnit.SECONDS));
        }
    }

    @Test(timeout = 30000)
    public void jobsRunOnWorkersAndComeBackInJobOrder() throws Exception {
        manager.nextRound();
        // The differing sleeps make workers finish out of order. For example, job 1 (n = 2) can
        // finish before job 0 (n = 1, 300 ms), yet responses must arrive by ID.
        jobs.set(new Params(1, null, 300, null), new Params(2, null, 0, null), new Params(3, null, 200, null),
                new Params(4, null, 0, null), new Params(5, null, 100, null));
        Result first = (Result) manager.getNextResponseOrdered();
        for (int i = 1; i < 5; i++) {
            Result result = (Result) manager.getNextResponseOrdered();
            assertEquals(i, result.ID);
            assertEquals((i + 1) * (i + 1), result.square);
            // A pid different from the test's own shows the job ran in a worker process.
            assertNotEquals(ProcessHandle.current().pid(), result.pid);
        }
        assertEquals(1, first.square);
        // The test expects a response already delivered to be refused when offered again.
        assertFalse(manager.offerResponse(first));
    }

    @Test(timeout = 30000)
    public void aResponseOfTheOldRoundIsDropped() throws Exception {
        manager.nextRound();
        // Takes the count of responses returned before the job that goes stale is handed out.
        int returned = jobsReturnedByWorkers();
        jobs.set(new Params(7, null, 500, null));
        while (jobs.handedOut() == 0) {
            Thread.sleep(10);
        }
        // Moves to the next round while the 500 ms job is still running.
        manager.nextRound();
        // Once the worker's count rises, the old round's response has reached the master. The 300
        // ms pause gives it time to be placed if it were kept.
        while (jobsReturnedByWorkers() == returned) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        assertNull(manager.getNextResponseNonBlocking());
    }

    @Test(timeout = 30000)
    public void aRegisteredResourceReachesTheWorkers() throws Exception {
        manager.nextRound();
        // Three jobs read "offset", and two of them sleep at the same time so both workers ask for
        // it. "unknown" was never registered, so getResource is expected to yield null.
        jobs.set(new Params(1, "offset", 200, null), new Params(2, "offset", 200, null),
                new Params(3, "offset", 0, null), new Params(4, "unknown", 0, null));
        for (int i = 0; i < 3; i++) {
            assertEquals(1000, ((Result) manager.getNextResponseOrdered()).resource);
        }
        assertNull(((Result) manager.getNextResponseOrdered()).resource);
    }

    @Test(timeout = 30000)
    public void everyWorkerWaitingForAResourceIsWokenUp() throws Exception {
        Master master = new Master();
        // A Master with zero permits and an empty queue for "r" makes each getR call block.
        master.threadPool = new SanchoThreadPool(null, Thread.currentThread());
        master.resourceQueues.put("r", new LinkedBlockingQueue<>());
        master.permits = 0;
        FutureTask<?>[] waiting = new FutureTask<?>[2];
        for (int i = 0; i < 2; i++) {
            waiting[i] = new FutureTask<ResourceBrokerStub>(() -> master.getR("r", -1));
            Thread thread = new Thread(waiting[i]);
            thread.start();
            // Waits until each caller is parked before the next one starts.
            while (thread.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        // Raises permits under sAccess, the same lock the waiters use, before the master announces
        // it holds "r".
        synchronized (master.sAccess) {
            master.permits = 1;
        }
        master.iPossessResource("r", master);
        for (FutureTask<?> task : waiting) {
            // Both callers must get a broker, not just the first one woken.
            assertNotNull(task.get(5, TimeUnit.SECONDS));
        }
    }

    @Test(timeout = 30000)
    public void getStateReportsJobsAndWorkers() throws Exception {
        manager.nextRound();
        jobs.set(new Params(1, null, 0, null), new Params(2, null, 0, null));
        manager.getNextResponseOrdered();
        manager.getNextResponseOrdered();
        // Goes through the RMI registry on the default port, so getState is a remote call.
        MasterStub master = (MasterStub) LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT).lookup("MasterStub");
        SanchoState state = master.getState();
        assertTrue(state.jobsDone >= 2);
        assertEquals(2, state.activeWorkers);
        assertEquals(2, state.workersTableModel.getRowCount());
        int done = 0;
        for (int row = 0; row < 2; row++) {
            // Rows come in thread-id order, so row 0 has ID 0.
            assertEquals(row, state.workersTableModel.getValueAt(row, 0));
            assertEquals(InetAddress.getLocalHost().getHostName(), state.workersTableModel.getValueAt(row, 1));
            done += (Integer) state.workersTableModel.getValueAt(row, 2);
        }
        // Per-worker counts also include dropped responses, so their sum can exceed jobsDone.
        assertTrue(done >= state.jobsDone);
    }

    /** Responses that reached the master, accepted or not */
    private static int jobsReturnedByWorkers() {
        // Sums the "Jobs done" column over all worker rows.
        int returned = 0;
        for (Object[] row : StateHolder.state.workersTableModel.rowData.values()) {
            returned += (Integer) row[2];
        }
        return returned;
    }
}
