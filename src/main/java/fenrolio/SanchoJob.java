/*
 * Serializable unit of work naming its task by string and carrying its parameters; the constructor
 * stamps it with the manager's current round and run id, read through the JobCreator.
 */
package fenrolio;

import java.io.Serializable;

import fenrolio.master.JobCreator;

public class SanchoJob implements Serializable {

    public int ID;
    public int roundID;
    private long runID;
    public JobParameters parameters;
    public String task;
    static int staticID;

    public SanchoJob(String task, JobParameters parameters,
            int id, JobCreator jobCreator) {
        ID = id;
        roundID = jobCreator.manager.getRound();
        this.parameters = parameters;
        this.task = task;
        runID = jobCreator.manager.getRunID();
    }

    public int getID() {
        return ID;
    }

    public long getRunID() {
        return runID;
    }

    @Override
    public String toString() {
        return ID + " " + roundID + " " + parameters.toString();
    }
}
