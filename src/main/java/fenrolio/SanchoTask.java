/*
 * Serializable code that turns a job into a response, stamped at creation with the manager's run
 * id so cached copies from another run can be told apart.
 */
package fenrolio;

import java.io.Serializable;

import fenrolio.master.SanchoManager;

abstract public class SanchoTask implements Serializable {

    String id;
    long runID;

    public SanchoTask(String id, SanchoManager sanchoManager) {
        this.id = id;
        runID = sanchoManager.getRunID();
    }

    public String getID() {
        return id;
    }
    
    public abstract JobResponse execute(SanchoJob j);
}
