/*
 * Runs a delegate's remote call on a pool thread and waits for it, telling a slow receiver apart
 * from a dead one. perform submits a Performer, then waits in 60-second periods; whenever a period
 * runs out it submits an Interrogator that calls isLive on the receiver with a 5-second limit,
 * trying twice before giving up, and gives up too when the receiver is found not live. The
 * Performer writes the success field, which perform returns once the call has finished; the
 * Interrogator writes its answer in live.
 */
package fenrolio;

import java.rmi.RemoteException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RobustMessenger {

    ExecutorService executorService;
    /**
     * Seconds to wait for the call before checking on the receiver; as long as each check finishes
     * in time and finds it live, another full period is waited.
     */
    static int INTERROGATION_PERIOD = 60;
    /**
     * Seconds each isLive check may take; two checks in a row running past it make perform return
     * false.
     */
    static int INTERROGATION_TIMEOUT = 5;
    boolean success;
    boolean live;

    public RobustMessenger(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /** Returns whether or not the attempt was successful */
    public boolean perform(SanchoProcess receiver, RobustMessengerDelegate delegate) {
        success = true;
        Future message = executorService.submit(new Performer(delegate));
        // We wait for the message INTERROGATION_PERIOD seconds at a time; after
        // each period the receiver gets interrogated (at most twice), and we give
        // up if it does not answer at all or answers that it is not live.
        while (true) {
            try {
                // Returns normally once the delegate has run, and the loop then returns success; a
                // timeout only means this period ran out.
                message.get(INTERROGATION_PERIOD, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // Something happened *while* waiting for the message
                // To hell with this message
                return false;
            } catch (ExecutionException ex) {
                // Communication failed
                return false;
            } catch (TimeoutException ex) {
                // It's taking too long
                // But wait! We need to make sure
                Future interrogator = executorService.submit(
                        new Interrogator(receiver));
                try {
                    interrogator.get(INTERROGATION_TIMEOUT, TimeUnit.SECONDS);
                    // A receiver that answered as live within the limit gets another period.
                    if (live) {
                        continue;
                    }
                    return false;
                } catch (InterruptedException ex1) {
                    return false;
                } catch (ExecutionException ex1) {
                    return false;
                } catch (TimeoutException ex1) {
                    // The unanswered first check is stopped before a second one is submitted.
                    interrogator.cancel(true);
                    // And once again!
                    interrogator = executorService.submit(
                            new Interrogator(receiver));
                    try {
                        interrogator.get(INTERROGATION_TIMEOUT, TimeUnit.SECONDS);
                        if (live) {
                            continue;
                        }
                        return false;
                    } catch (InterruptedException ex2) {
                        return false;
                    } catch (ExecutionException ex2) {
                        return false;
                    } catch (TimeoutException ex2) {
                        // Receiver is down, no use trying to send him
                        // anything
                        return false;
                    }
                }
            }
            // No exceptions were raised, let's look whether or not we succeeded!
            return success;
        }
    }

    private class Performer implements Runnable {

        RobustMessengerDelegate delegate;

        Performer(RobustMessengerDelegate delegate) {
            this.delegate = delegate;
        }

        public void run() {
            // The delegate's own true or false becomes the value perform returns.
            success = delegate.execute();
        }
    }

    private class Interrogator implements Runnable {

        SanchoProcess receiver;

        Interrogator(SanchoProcess receiver) {
            this.receiver = receiver;
        }

        public void run() {
            live = true;
            try {
                // A RemoteException from the receiver counts as not live.
                live = receiver.isLive();
            } catch (RemoteException ex) {
                live = false;
            }
        }
    }
}
