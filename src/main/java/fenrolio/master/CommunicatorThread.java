/*
 * Master-side thread that feeds jobs to one remote executor and hands the results back. Each loop
 * takes a job from the JobManager, runs executor.execute on a pool thread through Messenger, and
 * waits in 300-second periods; after each period an Interrogator calls isLive with a 10-second
 * limit, tried twice. A live executor keeps the wait going, while any RMI failure, interruption or
 * silence gives the job back to the JobManager and ends the thread. With no job available it
 * reports to the pool and sleeps briefly, and every change of phase is published to StateHolder
 * through setState.
 */
package fenrolio.master;

import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import fenrolio.ExecutorStub;
import fenrolio.JobResponse;
import fenrolio.SanchoJob;
import fenrolio.SanchoUtility;
import fenrolio.monitor.StateHolder;

public class CommunicatorThread extends Thread {

    boolean debug = false;
    JobManager jobManager;
    ExecutorStub executor;
    /**
     * Set once the executor has failed; it ends the main loop, after which the thread reports
     * itself dead to the pool.
     */
    boolean die = false;
    int tries = 0;
    SanchoThreadPool threadPool;
    public String slaveHost;
    public int id;
    public int condorID;
    String prefix;
    CountingLivenessMonitor monitor;
    /**
     * Shared counter behind getNextSlaveID; ids start at 0 and are unique within this process.
     */
    private static int currentSlaveID = 0;
    State state = State.NULL;
    /**
     * Reset to 0 when a job starts and set to 3 once its outcome has been handled.
     */
    volatile int status;

    public enum State {

        NULL, INITIALISING, DL_TASK_M, DL_TASK_W, DL_RESOURCE_M, DL_RESOURCE_W, WORKING, WAITING, DEAD
    }

    public void setState(State state) {
        // Only real changes are pushed to StateHolder; the local field is written either way.
        if (this.state != state) {
            StateHolder.setThreadState(id, state);
        }
        this.state = state;
    }

    public CommunicatorThread(JobManager jobManager, ExecutorStub executor,
            SanchoThreadPool threadPool, String slaveHost,
            CountingLivenessMonitor monitor, int condorID) {
        this.jobManager = jobManager;
        this.executor = executor;
        this.threadPool = threadPool;
        // Taken from the synchronized counter, so two threads built at the same time never share
        // an id.
        this.id = getNextSlaveID();
        this.slaveHost = slaveHost;
        this.monitor = monitor;
        this.condorID = condorID;
        prefix = makePrefix();
    }

    private static synchronized int getNextSlaveID() {
        return currentSlaveID++;
    }

    public final String makePrefix() {
        NumberFormat format = new DecimalFormat("0000");
        return format.format(id) + ": ";
    }

    /**
     * Runs the remote execute on a pool thread, storing the reply in response and flagging RMI
     * failure or interruption in fields that run reads after the wait.
     */
    private class Messenger implements Runnable {
        
        public void run() {
            try {
                response = executor.execute(job);
                rmiExceptionRaised = false;
            } catch (RemoteException ex) {
                if (debug) {
                    Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                }
                rmiExceptionRaised = true;
                return;
            } finally {
                // Thread.interrupted clears the flag as it reads it, so the interruption is kept
                // in the interrupted field instead.
                if (Thread.interrupted()) {
                    interrupted = true;
                }
            }
        }
    }
    /**
     * Seconds run waits for a job's result before checking on the executor.
     */
    static int INTERROGATION_PERIOD = 300;
    /**
     * Seconds each isLive check may take; two checks in a row running past it mark the executor
     * unresponsive.
     */
    static int INTERROGATION_TIMEOUT = 10;
    boolean isLive = true;
    SanchoJob job;
    JobResponse response;
    Thread parent;

    public class Interrogator implements Runnable {

        public void run() {
            // Assumed live before asking; a RemoteException turns it false.
            isLive = true;
            try {
                isLive = executor.isLive();
            } catch (RemoteException ex) {
                isLive = false;
            }
        }
    }
    /**
     * Written by Messenger on a pool thread and read by run, hence volatile, as is interrupted.
     */
    volatile boolean rmiExceptionRaised = false;
    volatile boolean interrupted;
    static int count;
    static TreeMap<Integer, int[]> resps = new TreeMap<Integer, int[]>();
    public static int which;

    public static void initResps() {
        for (int i = 0; i < 1000; i++) {
            resps.put(i, new int[1000]);
        }
        // Mark every slot as empty
        for (int[] resp : resps.values()) {
            for (int i = 0; i < 1000; i++) {
                resp[i] = -1;
            }
        }
    }

    @Override
    public void run() {
        setState(State.INITIALISING);
        parent = this;
        while (!die) {
            // Null while the JobManager is not enabled or when the creator returns null, which
            // sends the thread to the waiting branch.
            job = jobManager.getNextJob();
            boolean wait = false;
            if (job != null) {
                setState(State.WORKING);
                monitor.jobStarted();
                // Per-job fields are cleared so values left from the previous job are not read as
                // this job's outcome.
                response = null;
                status = 0;
                interrupted = false;
                Future messenger = threadPool.executorService.submit(new Messenger());
                boolean executionExceptionRaised = false;
                // Keep waiting for the response as long as the executor answers
                // the interrogations
                while (true) {
                    try {
                        // Returns normally once the remote call has finished, leaving its outcome
                        // in the fields Messenger set.
                        messenger.get(INTERROGATION_PERIOD, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        // Something happened *while* waiting for the message
                        if (debug) {
                            Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        // Handled below like any other failure: the job is given back and the
                        // thread ends.
                        interrupted = true;
                    } catch (ExecutionException ex) {
                        // Communication failed
                        if (debug) {
                            Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        executionExceptionRaised = true;
                    } catch (TimeoutException ex) {
                        // It's taking too long
                        // But wait! We need to make sure
                        Future interrogator = threadPool.executorService.submit(
                                new Interrogator());
                        try {
                            // A check that completes in time leaves its answer in isLive.
                            interrogator.get(INTERROGATION_TIMEOUT, TimeUnit.SECONDS);
                        } catch (InterruptedException exe) {
                            if (debug) {
                                Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            isLive = false;
                        } catch (ExecutionException exe) {
                            if (debug) {
                                Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            isLive = false;
                        } catch (TimeoutException exe) {
                            // The first check is abandoned before a second attempt.
                            interrogator.cancel(true);
                            // And once again!
                            interrogator = threadPool.executorService.submit(
                                    new Interrogator());
                            try {
                                interrogator.get(INTERROGATION_TIMEOUT, TimeUnit.SECONDS);
                            } catch (InterruptedException ex1) {
                                if (debug) {
                                    Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                isLive = false;
                            } catch (ExecutionException ex1) {
                                if (debug) {
                                    Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                isLive = false;
                            } catch (TimeoutException ex1) {
                                // Executor is down, no use trying to send him
                                // anything
                                if (debug) {
                                    Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                isLive = false;
                                interrogator.cancel(true);
                            }
                        }
                        // An executor that answered as live gets another full period for the same
                        // job.
                        if (isLive) {
                            continue;
                        }
                        System.out.println(SanchoUtility.getDate() + " Worker " + id
                                + " unresponsive");
                    }
                    // Any failure gives the job back to the JobManager and ends this thread;
                    // otherwise the response is counted for this thread and handed over.
                    if (rmiExceptionRaised || interrupted || !isLive || executionExceptionRaised) {
                        if (debug) {
                            System.out.println("Ouch! " + rmiExceptionRaised + " " + interrupted + " " + isLive + " " + executionExceptionRaised);
                        }
                        // May crash on waiting for a JobResponse, cancel it! (again, possible loss of results, if a connection was slow..)
                        messenger.cancel(true);
                        // If rmi exception is raised, this thread must die
                        // Let's leave the job to be executed by someone else, maybe he'll be better!
                        jobManager.iCannotDoTheJob(job, this);
                        // This thread takes no more jobs after giving this one back.
                        die = true;
                    } else {
                        StateHolder.incrementJobsDoneByThread(id);
                        // The JobManager reports and drops a null response or one from another
                        // round.
                        jobManager.returnResponse(response, this);
                    }
                    status = 3;
                    monitor.jobEnded();
                    // Leaves the wait loop whichever branch was taken.
                    break;
                }
            } else {
                setState(State.WAITING);
                wait = true;
                // Tells the pool that this thread found no work.
                threadPool.weAreKindaDone();
                // We will do a wait, for not to take up resources
            }
            if (wait) {
                try {
                    // A 10 ms pause keeps an idle thread from spinning on getNextJob.
                    sleep(10);
                } catch (InterruptedException ex) {
                    Logger.getLogger(CommunicatorThread.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Reached only after die is set; the pool is told before the DEAD state is published.
        threadPool.dead(this);
        setState(State.DEAD);
    }
}
