/*
 * Remote interface a worker uses to talk to the master: fetching tasks and resources by id and
 * acknowledging them, registering its executor with a host, polling the master and its state, and
 * asking for or announcing a ResourceBrokerStub for a resource id.
 */
package fenrolio;

import java.rmi.Remote;
import java.rmi.RemoteException;

import fenrolio.monitor.SanchoState;

public interface MasterStub extends SanchoProcess, Remote {
    
    public SanchoTask getTask (String id, int workerID) throws RemoteException;
    
    public Object getResource (String id, int workerID) throws RemoteException;
    public void gotTask (int workerID) throws RemoteException;
    public void gotResource (String id, int workerID) throws RemoteException;
    
    public int hello (ExecutorStub executor, String host, int condorID) throws RemoteException;
    public boolean areWeStillOnWithThis(int workerID) throws RemoteException;

    public SanchoState getState () throws RemoteException;
    public ResourceBrokerStub getR(String id, int workerID) throws RemoteException;
    public void iPossessResource(String id, ResourceBrokerStub stub)
            throws RemoteException;
    
}
