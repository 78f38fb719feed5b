/*
 * Example master program: one job per number on the command line; each worker squares its number
 * and adds the offset the master registered as a resource. Two rounds run, then all ends.
 * Usage: Squares <class server port> <number>...
 */
package example;

import fenrolio.JobParameters;
import fenrolio.JobResponse;
import fenrolio.SanchoJob;
import fenrolio.SanchoResourceRegistry;
import fenrolio.SanchoTask;
import fenrolio.master.JobCreator;
import fenrolio.master.ResourceRegistry;
import fenrolio.master.SanchoManager;
import fenrolio.master.TaskRegistry;

public class Squares extends JobCreator {

    /**
     * Each number gets one job per round; a number's position in this array is also its job ID.
     */
    int[] numbers;
    /**
     * The manager's round that was last seen, so createNewJob can tell when a new round has begun.
     */
    int round = 0;
    int next = 0;

    Squares(SanchoManager manager, int[] numbers) {
        super(manager);
        this.numbers = numbers;
    }

    @Override
    public synchronized SanchoJob createNewJob() {
        // When the manager has moved on, jobs restart from the first number, so each round hands
        // out every number again. With numbers {3, 4}, round 1 gives jobs 0 and 1 and then null,
        // and after nextRound it gives jobs 0 and 1 again.
        if (round != manager.getRound()) {
            round = manager.getRound();
            next = 0;
        }
        // A null result means this round has no more jobs.
        if (next == numbers.length) {
            return null;
        }
        // The post-increment uses the number's index as the job ID and then advances to the next
        // number.
        return new SanchoJob("square", new Number(numbers[next]), next++, this);
    }

    static class Number implements JobParameters {
        final int value;

        Number(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }

    static class SquareTask extends SanchoTask {

        SquareTask(SanchoManager manager) {
            super("square", manager);
        }

        @Override
        public JobResponse execute(SanchoJob job) {
            int n = ((Number) job.parameters).value;
            // The first call in a worker fetches the offset from the broker the master names and
            // caches it. Later calls read the cache.
            int offset = (Integer) SanchoResourceRegistry.getResource("offset");
            try {
                Thread.sleep(500); // stands for real work, so that every worker gets some
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that sleep cleared, then finishes the job anyway.
                Thread.currentThread().interrupt();
            }
            // With n = 3 and offset 1000, this gives "3 * 3 + 1000 = 1009" followed by the
            // worker's pid.
            return new Square(job, n + " * " + n + " + " + offset + " = " + (n * n + offset)
                    + " (worker process " + ProcessHandle.current().pid() + ")");
        }
    }

    static class Square extends JobResponse {
        final String result;

        Square(SanchoJob job, String result) {
            super(job);
            this.result = result;
        }

        @Override
        public String toString() {
            return "job " + ID + " of round " + roundID + ": " + result;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // args[0] is the class server port, so there is one number fewer than there are arguments.
        int[] numbers = new int[args.length - 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.parseInt(args[i + 1]);
        }
        SanchoManager manager = new SanchoManager();
        manager.initialise(new Squares(manager, numbers), Integer.parseInt(args[0]));
        // The task and the resource are registered before enable, so workers can find both from
        // their first job.
        TaskRegistry.registerTask(new SquareTask(manager));
        ResourceRegistry.registerResource("offset", 1000);
        manager.enable();
        for (int round = 1; round <= 2; round++) {
            for (int i = 0; i < numbers.length; i++) {
                // Reads one response per job, numbers.length in each round, in job order.
                System.out.println(manager.getNextResponseOrdered());
            }
            // Begins a new round, which makes createNewJob hand out every number again.
            manager.nextRound();
        }
        manager.terminate();
        System.exit(0);
    }
}
