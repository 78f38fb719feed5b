/*
 * Keeps one CommunicatorThread per registered executor and tracks its state as the master's remote
 * calls report it. Worker ids map to threads in activeThreads until dead moves them to
 * deadThreads. allThreads keeps every started thread so shutdown can wait for each one. Download
 * methods stamp a start time in times, and the completion methods turn it into elapsed seconds.
 * Methods touching the maps synchronize on the pool.
 */
package fenrolio.master;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.neilja.net.interruptiblermi.InterruptibleRMIThreadFactory;

import fenrolio.ExecutorStub;
import fenrolio.SanchoUtility;
import fenrolio.monitor.StateHolder;

public class SanchoThreadPool {

    /**
     * Start time in milliseconds of each worker's current download, keyed by worker id.
     */
    public TreeMap<Integer, Long> times = new TreeMap<Integer, Long>();
    private TreeMap<Integer, CommunicatorThread> activeThreads = new TreeMap<Integer, CommunicatorThread>();
    TreeMap<Integer, CommunicatorThread> deadThreads = new TreeMap<Integer, CommunicatorThread>();
    ArrayList<CommunicatorThread> allThreads = new ArrayList<CommunicatorThread>();
    JobManager jobManager;
    /**
     * Shared by every thread and started once, by the first addExecutor call.
     */
    CountingLivenessMonitor livenessMonitor = new CountingLivenessMonitor();
    boolean livenessMonitorStarted = false;
    /**
     * Handed to the liveness monitor through a supplier that reads this field when called, not a
     * copied value.
     */
    int timeout = 60;
    private Thread masterThread;
    ExecutorService executorService;


    /**
     * Unparks the thread that built the pool, which SanchoManager.initialise passes as its own
     * calling thread.
     */
    void weAreKindaDone() {
        LockSupport.unpark(masterThread);
    }

    public SanchoThreadPool(JobManager jobManager, Thread masterThread) {
        this.jobManager = jobManager;
        this.masterThread = masterThread;
        // Master runs resource transfers on this pool through RobustMessenger.
        executorService = Executors.newCachedThreadPool(InterruptibleRMIThreadFactory.getInstance());
    }
// <editor-fold defaultstate="collapsed" desc="Status changing method">

    public synchronized void threadDownloadingTask(String id, int workerID) {
        // Each status method ignores ids missing from activeThreads, so reports from dead or
        // unknown workers change nothing.
        CommunicatorThread thread = activeThreads.get(workerID);
        if(thread == null)
            return;
        System.out.println(SanchoUtility.getDate() + " Worker " + workerID + " is downloading task " + id);
        thread.setState(CommunicatorThread.State.DL_TASK_M);
        times.put(workerID, System.currentTimeMillis());
    }

    synchronized void threadWaitingForDownloadToStart(String id, int workerID) {
        CommunicatorThread thread = activeThreads.get(workerID);
        if(thread == null)
            return;
        thread.setState(CommunicatorThread.State.WAITING);
    }

    public synchronized void threadDownloadingResource(String id, int workerID) {
        CommunicatorThread thread = activeThreads.get(workerID);
        if(thread == null)
            return;
        System.out.println(SanchoUtility.getDate() + " Worker " + workerID + " is downloading resource " + id);
        thread.setState(CommunicatorThread.State.DL_RESOURCE_M);
        times.put(workerID, System.currentTimeMillis());
    }

    public synchronized void threadDownloadingResourceFromWorker(String id, int workerID) {
        CommunicatorThread thread = activeThreads.get(workerID);
        if(thread == null)
            return;
        System.out.println(SanchoUtility.getDate() + " Worker " + workerID + " is downloading resource " + id + " from another worker.");
        thread.setState(CommunicatorThread.State.DL_RESOURCE_W);
        times.put(workerID, System.currentTimeMillis());
    }

    public synchronized void threadCompletedDownloadingTask(int workerID) {
        CommunicatorThread thread = activeThreads.get(workerID);
        if(thread == null)
            return;
        System.out.println(SanchoUtility.getDate() + " Worker " + workerID + " completed downloading task in " + (System.currentTimeMillis() - times.get(workerID)) / 1000.0 + "s");
        thread.setState(CommunicatorThread.State.WORKING);
    }

    public synchronized void threadCompletedDownloadingResource(String id, int workerID) {
        CommunicatorThread thread = activeThreads.get(workerID);
        if(thread == null)
            return;
        // Seconds since the stamp set by threadDownloadingResource or
        // threadDownloadingResourceFromWorker.
        double time = (System.currentTimeMillis() - times.get(workerID)) / 1000.0;
        // Throughput is size over seconds, rounded to nearest: 5,000,000 bytes in 2.0 s prints
        // 2,500,000/s. Sizes exist only if ResourceRegistry measured them at registration.
        if(ResourceRegistry.calculateSize)
            System.out.println(SanchoUtility.getDate() + " Worker " + workerID + " completed downloading resource " + id + " in " + time + "s (" + SanchoUtility.formatNumber((long)(ResourceRegistry.sizes.get(id) / time + 0.5)) + "/s)");
        else
            System.out.println(SanchoUtility.getDate() + " Worker " + workerID + " completed downloading resource " + id + " in " + time + "s");
        thread.setState(CommunicatorThread.State.WORKING);
    }

    //</editor-fold>
    /**
     * The CommunicatorThread will call this method when it detects that its
     * worker is dead. This method will remove the CommunicatorThread from the
     * list of currently active Threads.
     *
     * @param thread
     */
    public synchronized void dead(CommunicatorThread thread) {
        // The removed thread stays in deadThreads under the same id, and the new active count goes
        // to StateHolder.
        deadThreads.put(thread.id, activeThreads.remove(thread.id));
        StateHolder.setActiveWorkers(activeThreads.size());
        System.out.println(SanchoUtility.getDate() + " " + activeThreads.size() + " workers active");
    }

    /**
     * Gives the master the ability to provide his own executor pool.
     *
     * @param executors
     */
    public synchronized void setLocalPool(ExecutorStub[] executors, int threadNum) {
        // Reads executors[0] to executors[threadNum - 1], so the array needs at least threadNum
        // entries. These threads use host localhost and condor id -1, and do not start the
        // liveness monitor.
        for (int i = 0; i < threadNum; i++) {
            CommunicatorThread thread = new CommunicatorThread(jobManager, executors[i], this, "localhost", livenessMonitor, -1);
            addThread(thread);
            thread.setPriority(masterThread.getPriority() - 1);
            allThreads.add(thread);
            thread.start();
        }

    }

    public synchronized void shutdown() {
        System.out.println(SanchoUtility.getDate() + " Shutting down workers...");
        //Do it cooperatively
        for (CommunicatorThread thread : activeThreads.values()) {
            // Only the die flag is set; no thread is interrupted, so each stops when it next
            // checks the flag.
            thread.die = true;
        }
        for (CommunicatorThread thread : allThreads){
            try {
                // Waits with the lock released: a thread leaving its loop calls dead(this)
                while (thread.isAlive()) {
                    wait(100);
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the wait for this thread only; the loop moves on to the next.
                Logger.getLogger(SanchoThreadPool.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Cleared only after every wait, so dead calls made while stopping still find their
        // threads.
        activeThreads.clear();
        deadThreads.clear();
        allThreads.clear();
        System.out.println(SanchoUtility.getDate() + " All workers down.");
    }

    public synchronized int addExecutor(ExecutorStub executor, String host, int condorID) {
        // Runs under the pool lock, so concurrent hello calls cannot start the monitor twice.
        if (!livenessMonitorStarted) {
            livenessMonitorStarted = true;
            livenessMonitor.start(() -> timeout);
        }
        CommunicatorThread thread = new CommunicatorThread(jobManager, executor, this, host, livenessMonitor, condorID);

        System.out.println(SanchoUtility.getDate() + " Worker " + thread.id + ":" + condorID + " at " + host + " registered");
        // Made active before start, so the thread's first isActive check or status call already
        // finds it.
        addThread(thread);
        thread.setPriority(masterThread.getPriority() - 1);
        allThreads.add(thread);
        thread.start();

        // The new thread's id, which hello returns to the worker.
        return thread.id;
    }

    public synchronized boolean isActive(int threadID) {
        return activeThreads.containsKey(threadID);
    }

    /**
     * Called only from synchronized pool methods, so it runs under the pool lock; it also
     * registers the thread with StateHolder.
     */
    private void addThread(CommunicatorThread thread) {
        activeThreads.put(thread.id, thread);
        StateHolder.setActiveWorkers(activeThreads.size());
        StateHolder.addWorker(thread);
        System.out.println(SanchoUtility.getDate() + " " + activeThreads.size() + " workers active");
    }
}
