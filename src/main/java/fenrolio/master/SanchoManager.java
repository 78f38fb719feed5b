package fenrolio.master;

import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import nanohttpd.NanoHTTPD;

import fenrolio.ExecutorStub;
import fenrolio.JobResponse;
import fenrolio.MasterStub;
import fenrolio.SanchoUtility;
import fenrolio.monitor.StateHolder;

/**
 *
 *
 * This is the object which is the 'heart' of the framework.
 * 1. Users must start Sancho with the initialise method of this class. 
 * 2. Jobs are obtained here, which are retrieved from the JobManager, and then returned by using getNextResponse[*] methods.
 * 3. After the round is over, and there are no more jobs to compute, the method nextRound() must be called. This in turn
 * calls the JobCreator's (Users implemented class') newRound() method, which prepares new jobs.
 * 4. [!] Call the terminate() method at the end of the execution so that all of the processes are ended properly.
 * 
 *
 */
public final class SanchoManager {
    private JobManager jobManager;
    private SanchoThreadPool threadPool;
    private Master master;
    private long runID;
    private int nextID;
    private Registry registry;

    private final PriorityBlockingQueue<JobResponse> responsesSorted =
                    new PriorityBlockingQueue<JobResponse>(10, new SanchoResponseComparator());

    private TreeSet<Integer> responseIDs = new TreeSet<Integer>();

    public void initialise(JobCreator jobCreator) {
       initialise(jobCreator, 80);
    }
    
    /**
     * After calling this method, a Master instance will be created which will be bound by
     * an RMI registry 
     */
    public void initialise(JobCreator jobCreator, int classServerPort) {
        
        //Create the job manager
        jobManager = new JobManager(jobCreator);
        jobManager.setManager(this);
        master = new Master();
        ResourceRegistry.master = master;
        threadPool = new SanchoThreadPool(jobManager, Thread.currentThread());
        master.threadPool = threadPool;

        NanoHTTPD.startServer(classServerPort, false);
        setUpMasterRMI();
        System.out.println("All started");

        nextID = 0;
        runID = System.currentTimeMillis();
    }

    /**
     * Lets the master program run jobs on its own executors too.
     */
    public void setLocalPool(ExecutorStub[] executors, int threadNum) {
        threadPool.setLocalPool(executors, threadNum);
    }

    public long getRunID(){
        return runID;
    }

    public void setJobTimeout(int timeout){
        threadPool.timeout = timeout;
    }

    public int getJobTimeout(){
        return threadPool.timeout;
    }

    public JobResponse getNextResponse() throws InterruptedException {
        return responsesSorted.take();
    }

    public JobResponse getNextResponseNonBlocking() {
        return responsesSorted.poll();
    }

    public synchronized JobResponse getNextResponseOrdered() throws InterruptedException {
        while (true) {
            synchronized (responsesSorted) {
                if (!responsesSorted.isEmpty() && responsesSorted.peek().ID == nextID) {
                    nextID++;
                    return responsesSorted.poll();
                }
            }
            wait();
        }
    }

    public JobResponse getNextResponseOrderedNonBlocking() {
        synchronized (responsesSorted) {
            if (!responsesSorted.isEmpty() && responsesSorted.peek().ID == nextID) {
                nextID++;
                return responsesSorted.poll();
            }
            return null;
        }
    }

    int max = 0;

    boolean offerResponse(JobResponse response) {
        synchronized (responseIDs) {
            // Checked again under the lock that nextRound holds to change the round
            if (response.roundID != jobManager.getRound()) {
                return false;
            }
            if (responseIDs.contains(response.ID)) {
                System.out.println(SanchoUtility.getDate() + " This response already returned! ");
                return false;
            }
            
            responseIDs.add(response.ID);
            responsesSorted.offer(response);
            StateHolder.incrementJobsDone();
            int maxnow = responsesSorted.size();
            if(maxnow > max)
                max = maxnow;
        }
        synchronized (this) {
            notify();
        }
        return true;
    }
    /**
     * Stops Sancho & shuts down all of its Threads
     */
    public void terminate() {
        NanoHTTPD.stopServer();
        try {
            registry.unbind("MasterStub");
        } catch (RemoteException ex) {
            Logger.getLogger(SanchoManager.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NotBoundException ex) {
            Logger.getLogger(SanchoManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            UnicastRemoteObject.unexportObject(master, true);
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (NoSuchObjectException ex) {
            Logger.getLogger(SanchoManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        master.terminate();
    }

    public int getRound(){
        return jobManager.getRound();
    }

    /**
     * Use this to advance to the next round of execution.
     * note: makes sure to reset response ID numbering and release all response IDs.
     */
    public void nextRound() {
        nextID = 0;
        synchronized (responseIDs) {
            responseIDs.clear();
            jobManager.nextRound();
        }
    }
    
    public void enable() {
        jobManager.enable();
    }

    class SanchoResponseComparator implements Comparator<JobResponse> {

        @Override
        public int compare(JobResponse o1, JobResponse o2) {
            if (o1.ID == o2.ID) {
                return 0;
            }
            if (o1.ID < o2.ID) {
                return -1;
            }
            return 1;
        }
    }
    
    private void setUpMasterRMI() {
        // Create and install a security manager
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }
        MasterStub stub = null;
// <editor-fold defaultstate="collapsed" desc="Create stub">
        try {
            //Create the stub
            stub = (MasterStub) UnicastRemoteObject.exportObject(master, 0);
        } catch (RemoteException ex) {
            Logger.getLogger(SanchoManager.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Couldn't create the Master stub");
            System.exit(-1);
        }
//</editor-fold>
// <editor-fold defaultstate="collapsed" desc="Create registry">
        registry = null;
        try {
            // Create the registry
            registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        } catch (RemoteException ex) {
            Logger.getLogger(SanchoManager.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not start a registry");
            System.exit(-1);
        }
//</editor-fold>
// <editor-fold defaultstate="collapsed" desc="Register stub to registry">
        try {
            registry.rebind("MasterStub", stub);
        } catch (RemoteException ex) {
            Logger.getLogger(SanchoManager.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Could not bind the stub to the registry");
            System.exit(-1);
        }
//</editor-fold>
        System.out.println("Remote object set up!");
    }
}
