/*
 * Hands out jobs to communicator threads and checks their responses. Jobs a thread gave back are
 * queued and served before new ones from the JobCreator, and nothing is served until enable is
 * called. A response is accepted only for the current round and only if the SanchoManager takes
 * it, so setManager must be called before any response arrives.
 */
package fenrolio.master;

import java.util.LinkedList;

import fenrolio.JobResponse;
import fenrolio.SanchoJob;
import fenrolio.SanchoUtility;
import fenrolio.monitor.StateHolder;

class JobManager {

    /**
     * Jobs given back by failed threads, served oldest first; guarded by this object's lock.
     */
    private LinkedList<SanchoJob> refusedJobs = new LinkedList<SanchoJob>();
    private JobCreator jobCreator;
    private SanchoManager sanchoManager;
    private volatile int roundID = 0;
    private volatile boolean enabled = false;
    private int jobsGenerated = 0;

    JobManager(JobCreator jobCreator) {
        this.jobCreator = jobCreator;
    }

    SanchoJob getNextJob() {
        // Checked without the lock; the volatile flag makes a call to enable visible to every
        // thread.
        if (!enabled) {
            return null;
        }
        synchronized (this) {
            if (!refusedJobs.isEmpty()) {
                SanchoJob job = refusedJobs.remove();
                System.out.println(SanchoUtility.getDate() + " Previously refused job " + job.ID + " assigned.");
                return job;
            }
        }
        // Called outside the lock; only the counter update after it is locked.
        SanchoJob job = jobCreator.createNewJob();
        if (job != null) {
            synchronized (this) {
                StateHolder.setJobsGenerated(++jobsGenerated);
            }
        }
        return job;
    }

    void returnResponse(JobResponse response, CommunicatorThread thread) {
        if (response == null) {
            System.out.println(SanchoUtility.getDate() + " thread " + thread.id + " returned null response!");
            return;
        }
        if (response.roundID != roundID || !sanchoManager.offerResponse(response)) {
            // Either we returned from the wrong round, or there is just no one to accept the response
            System.out.println(SanchoUtility.getDate() + " Spurious job " + response.ID + ":" + response.roundID + " returned from thread " + thread.id + " (" + thread.slaveHost + ")");
            if (response.roundID != roundID) {
                System.out.println(SanchoUtility.getDate() + " : job from a different round");
            }
        }
    }

    synchronized void iCannotDoTheJob(SanchoJob job, CommunicatorThread thread) {
        refusedJobs.add(job);
        System.out.println(SanchoUtility.getDate() + " Thread " + thread.id + " (" + thread.slaveHost + ") " + " refused job " + job.ID);
    }

    void enable() {
        enabled = true;
    }

    /**
     * From now on, responses carrying the previous round id are rejected; queued refused jobs keep
     * the round they were created with.
     */
    void nextRound() {
        roundID++;
    }

    int getRound() {
        return roundID;
    }

    void setManager(SanchoManager sanchoManager) {
        this.sanchoManager = sanchoManager;
    }
}
