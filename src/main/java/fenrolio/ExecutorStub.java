/*
 * Remote, serializable interface through which a job is run on an executor, the executor is
 * stopped, or it is told whether to persist.
 */
package fenrolio;

import java.rmi.RemoteException;

public interface ExecutorStub extends SanchoProcess, java.io.Serializable {
    
    public JobResponse execute (SanchoJob job) throws RemoteException;
    public void terminate () throws RemoteException;
    public void setPersist(boolean yes) throws RemoteException;
}
