/*
 * The worker's start: FenroLio <master host> [condorID]. It registers an Executor with the master
 * found in the RMI registry on that host, then runs jobs until the master ends or disowns it.
 */
package fenrolio;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class FenroLio {

    static public void main(String[] args) throws Exception {
        // Create and install a security manager, so classes load from the master's codebase
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }
        int condorID = args.length > 1 ? Integer.parseInt(args[1]) : -1;
        MasterStub master = (MasterStub) LocateRegistry.getRegistry(args[0], Registry.REGISTRY_PORT).lookup("MasterStub");
        Executor executor = new Executor();
        ResourceBrokerStub stub = (ResourceBrokerStub) UnicastRemoteObject.exportObject(executor, 0);
        SanchoTaskRegistry.master = master;
        SanchoResourceRegistry.master = master;
        SanchoResourceRegistry.worker = stub;
        int workerID = master.hello((ExecutorStub) stub, InetAddress.getLocalHost().getHostName(), condorID);
        SanchoTaskRegistry.workerID = workerID;
        SanchoResourceRegistry.workerID = workerID;
        System.out.println("Registered at " + args[0] + " as worker " + workerID);
        try {
            while (executor.persist && master.areWeStillOnWithThis(workerID)) {
                Thread.sleep(3000);
            }
        } catch (RemoteException ex) {
            System.out.println("Master can't be reached");
        }
        System.out.println("Worker " + workerID + " ends");
        System.exit(0);
    }

}
