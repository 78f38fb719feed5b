/*
 * Serves the master's side of the RMI protocol, where workers register, fetch tasks and obtain
 * resources either from the master or from another worker holding a copy. Each remote call reports
 * progress to the SanchoThreadPool. Direct transfers are limited by a permit count guarded by
 * sAccess. Threads in getR wait on block and are woken when a transfer ends or a worker announces
 * a copy.
 */
package fenrolio.master;

import java.rmi.RemoteException;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import fenrolio.ExecutorStub;
import fenrolio.MasterStub;
import fenrolio.ResourceBrokerStub;
import fenrolio.ResourceSender;
import fenrolio.RobustMessenger;
import fenrolio.SanchoTask;
import fenrolio.SanchoUtility;
import fenrolio.monitor.SanchoState;
import fenrolio.monitor.StateHolder;

class Master implements MasterStub, ResourceBrokerStub {

    SanchoThreadPool threadPool;

    boolean isLive = true;

    /**
     * Picks the broker a worker should download resource id from, waiting while both permits are
     * taken. At full permits the master itself is returned. Returns null when id has no queue,
     * meaning it was never registered.
     */
    @Override
    public ResourceBrokerStub getR(String id, int workerID) throws RemoteException {
        threadPool.threadWaitingForDownloadToStart(id, workerID);

        while(true) {
            // The check and the wait hold block together, so no notify falls between them
            synchronized (block) {
                synchronized (sAccess) {
                    if (permits == maxPermits) {
                        threadPool.threadDownloadingResource(id, workerID);
                        return this;
                    }
                    // With maxPermits 2 and one transfer running, permits is 1, so a peer from the
                    // queue is preferred and the master is used only when the queue is empty.
                    if (permits > 0 && permits < maxPermits) {
                        LinkedBlockingQueue<ResourceBrokerStub> queue = resourceQueues.get(id);
                        if(queue == null)
                            return null;
                        if (queue.size() != 0) {
                            threadPool.threadDownloadingResourceFromWorker(id, workerID);
                            // poll removes the peer, so it is not given to another requester until
                            // iPossessResource adds it again.
                            return queue.poll();
                        } else {
                            threadPool.threadDownloadingResource(id, workerID);
                            return this;
                        }
                    }
                }
                try {
                    // Woken when getResourceDirectly returns a permit or iPossessResource adds a
                    // holder; the loop then re-checks.
                    block.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(Master.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Direct transfers meant to run at once; permits counts down from it and is only touched under
     * sAccess.
     */
    final int maxPermits = 2;
    int permits = maxPermits;
    final Object sAccess = new Object();

    /**
     * Sends id straight from the master to worker and reports whether the worker stayed reachable.
     * The guard refuses only when permits is already negative, and a missing resource ends up as
     * false through the catch.
     */
    @Override
    public boolean getResourceDirectly(String id, ResourceBrokerStub worker) throws RemoteException {
        synchronized (sAccess) {
            if(permits < 0)
                return false;
            else
                permits--;
        }
        boolean alive;
        Object resource = ResourceRegistry.getResource(id);
        try {
            if (resource == null)
                throw new Exception();
            RobustMessenger m = new RobustMessenger(threadPool.executorService);
            alive = m.perform(worker, new ResourceSender(worker, id, resource));
        } catch (Exception ex) {
            alive = false;
        } finally {
            synchronized (sAccess) {
                permits++;
            }
            synchronized (block) {
                block.notifyAll();
            }
        }
        return alive;
    }

    @Override
    public void sendResource(String id, Object resource) throws RemoteException {
        throw new UnsupportedOperationException("This method should never be called on the Master!");
    }


    TreeMap<String, LinkedBlockingQueue<ResourceBrokerStub>> resourceQueues = new TreeMap<>();

    final Object block = new Object();

    /**
     * Records worker as a holder of id so later getR calls can send requesters to it.
     */
    @Override
    public void iPossessResource(String id, ResourceBrokerStub worker) throws RemoteException {
        LinkedBlockingQueue<ResourceBrokerStub> queue = resourceQueues.get(id);
        if (queue == null) {
            System.out.println("Warning: Worker claims to posses the resource '" + id + "' which is not registered at the Master.");
            return;
        }
        queue.add(worker);
        synchronized (block) {
            block.notifyAll();
        }
    }

    @Override
    public SanchoTask getTask(String id, int workerID) throws RemoteException {
        if(!isLive)
            return null;
        threadPool.threadDownloadingTask(id, workerID);
        return TaskRegistry.getTask(id);
    }

    @Override
    public Object getResource(String id, int workerID) throws RemoteException {
            throw new UnsupportedOperationException("");
    }
    
    @Override
    public void gotTask(int workerID) throws RemoteException{
        if(!isLive)
            return;
        threadPool.threadCompletedDownloadingTask(workerID);
    }

    @Override
    public void gotResource(String id, int workerID) throws RemoteException{
        if(!isLive)
            return;
        threadPool.threadCompletedDownloadingResource(id, workerID);
    }

    @Override
    public int hello(ExecutorStub stub, String host, int condorID) throws RemoteException {
        if(!isLive)
            return -1;
        stub.setPersist(true);
        return threadPool.addExecutor(stub, host, condorID);
    }

    /**
     * isLive is cleared first, so calls arriving during shutdown are refused.
     */
    public void terminate() {
        isLive = false;
    	threadPool.shutdown();
    }

    /**
     * A worker removed by dead, or any caller after terminate, gets false.
     */
    @Override
    public boolean areWeStillOnWithThis(int threadID) throws RemoteException {
        if(!isLive)
            return false;
        if(!threadPool.isActive(threadID)){
            System.out.println(SanchoUtility.getDate() + " I have disowned worker " + threadID);
            return false;
        } 
        return true;
    }

    @Override
    public SanchoState getState() throws RemoteException{
        return StateHolder.state;
    }

    @Override
    public boolean isLive() throws RemoteException {
        return true;
    }
}
