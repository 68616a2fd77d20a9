package tcdc.common.threading;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Base class for a service on its own thread. run() is expected to poll isRunning() and return
 * once it turns false.
 */
public abstract class BasicThreadingImplementation implements StartableStoppable, Runnable {

    /** Running flag. */
    private volatile boolean running = true;
    /**
     * Null means not started or confirmed stopped. start() refuses to start while it is non-null.
     */
    private Thread threadInstance;
    private static final Logger log = Logger.getLogger(BasicThreadingImplementation.class);
    private boolean runAsDaemonService;

    /**
     * The body of the thread.
     */
    public abstract void run();

    protected abstract String getThreadName();

    /**
     * Constructor.
     */
    public BasicThreadingImplementation() {
        // The thread runs as a daemon by default.
        this(true);
    }

    /**
     * Should this thread run as a daemon service.
     *
     * @param runAsDaemon service
     */
    public BasicThreadingImplementation(boolean runAsDaemon) {
        runAsDaemonService(runAsDaemon);
    }

    /**
     * Should the thread be running.
     *
     * @return true if it should be
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Set running flag.
     *
     * @param running running
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Stop the thread.
     */
    public void terminateThread() {
        // This only clears the flag and does not interrupt the thread. The thread ends only once
        // run() sees the flag.
        setRunning(false);
    }

    /**
     * Is this service running.
     *
     * @return true if it is
     */
    public boolean isServiceRunning() {
        return isRunning() && getThreadInstance() != null;
    }

    /**
     * Wait for 6 seconds for the thread to die.
     */
    public void waitForTermination() {
        // Wait in a bounded loop of timed joins rather than a join without a
        // timeout; the running flag has just been cleared, so the thread
        // normally ends straight away.
        for (int i = 0; i < 30; i++) {
            try {
                getThreadInstance().join(200); // 6 seconds
            } catch (InterruptedException ie) {
                // An interrupt ends the wait early and leaves threadInstance set, so
                // checkTerminationState then throws if the thread is still alive.
                return;
            }

            if (!getThreadInstance().isAlive()) {
                // thread terminated, so we're done
                setRunning(false);
                // Clearing the reference lets start() be called again.
                setThreadInstance(null);
                break;
            }
        }

    }

    /**
     * Get thread instance.
     *
     * @return threadInstance
     */
    public Thread getThreadInstance() {
        return threadInstance;
    }

    /**
     * Set thread instance.
     *
     * @param threadInstance threadInstance
     */
    public void setThreadInstance(Thread threadInstance) {
        this.threadInstance = threadInstance;
    }

    /**
     * Check that the thread has terminated.
     *
     * @throws ThreadingException if the thread is still alive
     */
    public void checkTerminationState() throws ThreadingException {
        // Null here means waitForTermination saw the thread end.
        if (getThreadInstance() == null) {
            return; // good :)
        }
        if (getThreadInstance().isAlive()) {
            throw new ThreadingException(MessageFormat.format("Unable to stop thread {0}", getThreadInstance()
                    .getName()));
        }
    }

    public void stop() throws ThreadingException {
        // Calling stop() when the service was never started or is already stopped does nothing.
        if (getThreadInstance() == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Stopping {0}", getThreadName()));
        }

        // The flag must be cleared before waiting, or run() would not leave its loop and the wait
        // would use its full 30 × 200 ms = 6 s.
        terminateThread();

        waitForTermination();

        checkTerminationState();

        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("{0} was stopped successfully", getThreadName()));
        }

    }

    public void start() throws ThreadingException {
        if (getThreadInstance() != null) {
            throw new ThreadingException("Unable to start service, thread is already running");
        }
        // stop() leaves the flag false. It must be true before the thread starts, or run() would
        // return at once.
        setRunning(true);
        setThreadInstance(new Thread(this, getThreadName()));

        // setDaemon must come before start(); Thread throws IllegalThreadStateException if it is
        // called on a started thread.
        getThreadInstance().setDaemon(runAsDaemonService);

        getThreadInstance().start();
        if (log.isDebugEnabled()) {

            log.debug(MessageFormat.format("Started new thread for {0} as a {1} daemon service",
                    getThreadName(), runAsDaemonService ? "" : "non-"));
        }

    }

    /**
     * Set that this thread will run as a daemon service or not. Please note
     * that this call can only be made BEFORE this thread has been started.
     *
     * @param flag true if this is a daemon, false otherwise
     */
    public void runAsDaemonService(boolean flag) {
        // This takes effect at the next start(). A thread that is already running is not changed.
        runAsDaemonService = flag;
    }


}
