/*
 * Base for job sources; subclasses build each SanchoJob, and the held SanchoManager supplies its
 * round and run ids.
 */
package fenrolio.master;

import fenrolio.SanchoJob;

public abstract class JobCreator {
    
    public SanchoManager manager;
    
    public JobCreator(SanchoManager manager) {
        this.manager = manager;
    }
    
    abstract public SanchoJob createNewJob();
}
