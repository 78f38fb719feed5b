/*
 * Plain stand-in for the interruptible-RMI library's thread factory, which no registry here
 * serves: getInstance returns the one factory that makes SanchoThreadPool's threads, as ordinary
 * threads.
 */
package org.neilja.net.interruptiblermi;

import java.util.concurrent.ThreadFactory;

public class InterruptibleRMIThreadFactory implements ThreadFactory {

    private static final InterruptibleRMIThreadFactory instance = new InterruptibleRMIThreadFactory();

    public static InterruptibleRMIThreadFactory getInstance() {
        return instance;
    }

    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
