/*
 * Worker-side cache of tasks keyed by id, filled from the master over RMI on demand. The static
 * master and workerID must be set before getTask is first called.
 */
package fenrolio;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import fenrolio.master.TaskRegistry;

public class SanchoTaskRegistry extends TaskRegistry {

    public static MasterStub master;
    public static int workerID;

    /** Returns the cached task, fetching it from the master if missing or outdated */
    public static SanchoTask getTask(String id, long runID) {
        if (map.containsKey(id)) {
            // A matching run id means the cached task belongs to the current run; otherwise it is
            // dropped and fetched again.
            if (map.get(id).runID == runID) {
                return map.get(id);
            } else {
                map.remove(id);
                System.out.println("Got an old version of Task " + id
                        + ", need to fetch new one");
            }
        }
        System.out.println("Don't have info on task " + id + ", fetching...");
        long start = System.currentTimeMillis();
        SanchoTask task = fetchTask(id);
        map.put(id, task);
        System.out.println("Got it in " + (System.currentTimeMillis() - start)/1000.0 + "s");
        return task;
    }

    private static SanchoTask fetchTask(String id) {
        try {
            SanchoTask task = master.getTask(id, workerID);
            // Acknowledges receipt to the master once the task has arrived.
            master.gotTask(workerID);
            return task;
        } catch (RemoteException ex) {
            Logger.getLogger(SanchoTaskRegistry.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Ouuuupsss, cannot retrieve Task " + id + " from the server. Dieing!");
            // A worker that cannot get its task ends the whole process with status -1, so the
            // return after it is never reached.
            System.exit(-1);
            return null;
        }
    }
}
