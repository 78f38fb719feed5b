/*
 * The tests' master program parts: a JobCreator handing out the jobs a test sets for the current
 * round, a task that runs them on a worker, and workers started as separate processes.
 */
package fenrolio.master;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import fenrolio.JobParameters;
import fenrolio.JobResponse;
import fenrolio.SanchoJob;
import fenrolio.SanchoResourceRegistry;
import fenrolio.SanchoTask;
import fenrolio.monitor.StateHolder;

public class TestJobs extends JobCreator {

    private List<Params> jobs = Arrays.asList();
    private int next;

    TestJobs(SanchoManager manager) {
        super(manager);
    }

    /** Starts a master whose jobs come from a TestJobs, with the test task registered */
    static TestJobs startMaster() {
        TestJobs jobs = new TestJobs(new SanchoManager());
        jobs.manager.initialise(jobs, 0);
        TaskRegistry.registerTask(new Task(jobs.manager));
        return jobs;
    }

    synchronized void set(Params... params) {
        jobs = Arrays.asList(params);
        next = 0;
    }

    synchronized int handedOut() {
        return next;
    }

    @Override
    public synchronized SanchoJob createNewJob() {
        return next < jobs.size() ? new SanchoJob("test", jobs.get(next), next++, this) : null;
    }

    /** A number to square, a resource to read, how long to take, and a marker: the first worker to create it halts */
    static class Params implements JobParameters {
        int n;
        String resource;
        long sleep;
        String crashMarker;

        Params(int n, String resource, long sleep, String crashMarker) {
            this.n = n;
            this.resource = resource;
            this.sleep = sleep;
            this.crashMarker = crashMarker;
        }
    }

    static class Task extends SanchoTask {

        Task(SanchoManager manager) {
            super("test", manager);
        }

        @Override
        public JobResponse execute(SanchoJob job) {
            Params p = (Params) job.parameters;
            try {
                if (p.crashMarker != null && new File(p.crashMarker).createNewFile()) {
                    Runtime.getRuntime().halt(1);
                }
                Thread.sleep(p.sleep);
            } catch (IOException | InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            Object resource = p.resource == null ? null : SanchoResourceRegistry.getResource(p.resource);
            return new Result(job, p.n * p.n, resource);
        }
    }

    static class Result extends JobResponse {
        int square;
        Object resource;
        long pid = ProcessHandle.current().pid();

        Result(SanchoJob job, int square, Object resource) {
            super(job);
            this.square = square;
            this.resource = resource;
        }
    }

    /** Starts the workers and waits until the master has them all */
    static Process[] startWorkers(int count) throws IOException, InterruptedException {
        Process[] workers = new Process[count];
        for (int i = 0; i < count; i++) {
            workers[i] = startWorker();
        }
        for (int wait = 0; StateHolder.state.activeWorkers < count && wait < 600; wait++) {
            Thread.sleep(50);
        }
        return workers;
    }

    private static Process startWorker() throws IOException {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.security.manager=allow",
                "-Djava.security.policy=" + System.getProperty("java.security.policy"),
                "-Djava.rmi.server.hostname=127.0.0.1",
                "-cp", System.getProperty("java.class.path"), "fenrolio.FenroLio", "localhost")
                .inheritIO().start();
    }
}
