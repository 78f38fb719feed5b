/*
 * The worker's remote object: runs each job with the task fetched from the master, and brokers
 * resources, taking them in from the master or a peer and handing its own copies on to peers.
 */
package fenrolio;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Executor implements ExecutorStub, ResourceBrokerStub {

    boolean persist = false;
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public JobResponse execute(SanchoJob job) throws RemoteException {
        return SanchoTaskRegistry.getTask(job.task, job.getRunID()).execute(job);
    }

    @Override
    public void terminate() throws RemoteException {
        UnicastRemoteObject.unexportObject(this, true);
        System.exit(0);
    }

    @Override
    public void setPersist(boolean yes) throws RemoteException {
        persist = yes;
    }

    @Override
    public boolean isLive() throws RemoteException {
        return true;
    }

    @Override
    public boolean getResourceDirectly(String id, ResourceBrokerStub requester) throws RemoteException {
        Object resource = SanchoResourceRegistry.map.get(id);
        if (resource == null) {
            return false;
        }
        RobustMessenger m = new RobustMessenger(executorService);
        boolean alive = m.perform(requester, new ResourceSender(requester, id, resource));
        // The master took this worker off the resource's queue when it handed it out
        SanchoResourceRegistry.master.iPossessResource(id, this);
        return alive;
    }

    @Override
    public void sendResource(String id, Object resource) throws RemoteException {
        SanchoResourceRegistry.map.put(id, resource);
    }
}
