/*
 * A single callback whose boolean result says whether the message got through.
 */
package fenrolio;

public interface RobustMessengerDelegate {

    public boolean execute();
}
