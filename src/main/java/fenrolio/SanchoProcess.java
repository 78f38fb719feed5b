/*
 * Remote base for every cluster process: one isLive probe used to check whether it still answers.
 */
package fenrolio;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SanchoProcess extends Remote {

    public boolean isLive() throws RemoteException;
}
