/*
 * Worker-side cache of resources keyed by id, filled on demand from the broker the master names:
 * the master itself or a peer that already holds the resource. The statics master, workerID and
 * worker (this worker's broker) must be set before getResource is first called.
 */
package fenrolio;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SanchoResourceRegistry extends AbstractResourceRegistry {

    public static MasterStub master;
    public static int workerID;
    public static ResourceBrokerStub worker;

    /** Returns the cached resource, fetching it if missing; null when no one can send it */
    public static synchronized Object getResource(String id) {
        if (map.containsKey(id)) {
            return map.get(id);
        }
        try {
            ResourceBrokerStub broker = master.getR(id, workerID);
            if (broker == null || !broker.getResourceDirectly(id, worker)) {
                return null;
            }
            master.gotResource(id, workerID);
            master.iPossessResource(id, worker);
        } catch (RemoteException ex) {
            Logger.getLogger(SanchoResourceRegistry.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return map.get(id);
    }
}
