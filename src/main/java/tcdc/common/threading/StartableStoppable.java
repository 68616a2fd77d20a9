package tcdc.common.threading;

/**
 * Lifecycle contract for a service that runs on its own thread. BasicThreadingImplementation
 * implements it.
 */
public interface StartableStoppable {

    /**
     * Stop this thread.
     *
     * @throws ThreadingException if the thread could not be stopped
     */
    void stop() throws ThreadingException;

    /**
     * Start this thread.
     *
     * @throws ThreadingException if the thread could not be started
     */
    void start() throws ThreadingException;

    /**
     * Is this service running?
     *
     * @return true if it is
     */
    boolean isServiceRunning();

    /**
     * Set whether this thread should run as a daemon service.
     *
     * @param flag if true, yes if false, no
     */
    void runAsDaemonService(boolean flag);

}
