/*
 * Wraps a single remote sendResource call as a RobustMessengerDelegate, so RobustMessenger can run
 * it and learn whether it got through.
 */
package fenrolio;

import java.rmi.RemoteException;

public class ResourceSender implements RobustMessengerDelegate {

    /**
     * The receiving broker; id and resource are handed to it unchanged.
     */
    ResourceBrokerStub worker;
    String id;
    Object resource;

    public ResourceSender(ResourceBrokerStub worker,
            String id, Object resource) {
        this.worker = worker;
        this.id = id;
        this.resource = resource;
    }

    public boolean execute() {
        try {
            worker.sendResource(id, resource);
            return true;
        } catch (RemoteException ex) {
            // A RemoteException becomes false instead of propagating.
            return false;
        }
    }
}
