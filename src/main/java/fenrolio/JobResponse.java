/*
 * Carries a finished job's id and round number back from a worker, built either from the two
 * numbers directly or copied from a SanchoJob.
 */
package fenrolio;

/**
 * Job descriptor with the system metadata info
 */
public class JobResponse implements java.io.Serializable {

    public int ID;
    public int roundID;

    public JobResponse(int ID, int roundID) {
        this.ID = ID;
        this.roundID = roundID;
    }

    public JobResponse(SanchoJob job) {
        this.ID = job.ID;
        this.roundID = job.roundID;
    }

    @Override
    public String toString() {
        return Integer.toString(ID);
    }
}
