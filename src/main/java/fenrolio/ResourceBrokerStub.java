/*
 * Remote, serializable interface between resource brokers: one broker can ask another for a
 * resource by id, or push a resource to it.
 */
package fenrolio;

import java.rmi.RemoteException;

public interface ResourceBrokerStub extends SanchoProcess, java.io.Serializable {
    
    public boolean getResourceDirectly (String id, ResourceBrokerStub requester) throws RemoteException;
    public void sendResource(String id, Object resource) throws RemoteException;
}
