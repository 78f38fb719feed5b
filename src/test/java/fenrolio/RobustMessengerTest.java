package fenrolio;

import static org.junit.Assert.assertFalse;

import java.rmi.ConnectException;
import java.util.concurrent.Executors;

import org.junit.Test;

public class RobustMessengerTest {

    /** A receiver whose isLive takes the given time, then answers or fails */
    private static SanchoProcess receiver(long answerAfter, boolean reachable) {
        return () -> {
            sleep(answerAfter);
            if (!reachable) {
                throw new ConnectException("refused");
            }
            return true;
        };
    }

    private static boolean sendTaking(long millis, boolean result) {
        sleep(millis);
        return result;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test(timeout = 20000)
    public void aSlowSendThatFailsIsReportedAsFailedAndAnUnreachableReceiverEndsTheWait() {
        RobustMessenger.INTERROGATION_PERIOD = 1;
        RobustMessenger messenger = new RobustMessenger(Executors.newCachedThreadPool());
        // The check answers live after the send has already failed
        assertFalse(messenger.perform(receiver(1000, true), () -> sendTaking(1500, false)));
        // The send hangs and the receiver can't be reached
        assertFalse(messenger.perform(receiver(0, false), () -> sendTaking(60000, true)));
    }
}
