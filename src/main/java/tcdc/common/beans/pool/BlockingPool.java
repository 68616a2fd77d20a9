package tcdc.common.beans.pool;

/**
 * A pool that will block if there are no objects available on the calling thread.
 */
public interface BlockingPool extends Pool {

    /**
     * Set the time the pool will block waiting for an object to be returned from the pool before failing.
     * @param milliseconds The time the pool should wait for an object to be returned before failing.
     */
    void setBlockTime(int milliseconds);
}
