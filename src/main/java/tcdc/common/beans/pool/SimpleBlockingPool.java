package tcdc.common.beans.pool;

/**
 * A very simple BlockingPool which polls the delegate pool until an object is free or the block time has been exceeded.
 */
public class SimpleBlockingPool extends AbstractBlockingPool {

    /**
     * The time to wait before rechecking the pool for a returned object.
     */
    private static final int waitInterval = 100;

    /**
     * Create a blocking pool which wraps a delegate pool.
     * @param forPool The pool to use as a delegate.
     */
    public SimpleBlockingPool(final Pool forPool) {
        super(forPool);
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getObjectFromPool()
     */
    public synchronized Poolable getObjectFromPool() throws PoolEmptyException, AlreadyInPoolException {
        // Each wait releases this pool's monitor, so returnObjectToPool can run and end the wait
        // early with notifyAll.
        int totalTimeWaited = 0;
        while(delegate.getObjectsFree() == 0) {
            try {
                wait(waitInterval);
            } catch (final InterruptedException ie) {
                throw new PoolEmptyException("Interrupted while waiting for an object from the pool", ie);
            }
            // Counts intervals, not elapsed time; an early wake-up still adds 100. With blockTime
            // 250 the call fails after the third wait (300 > 250).
            totalTimeWaited += waitInterval;
            if (totalTimeWaited > blockTime) {
                throw new PoolEmptyException();
            }
        }

        return delegate.getObjectFromPool();
    }
    
    /**
	 * Describe this pool and its delegate.
	 * @return A human readable summary of this pool.
	 */
	public String toString() {
		return "SimpleBlockingPool for " + delegate;
	}

	/* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#returnObjectToPool(tcdc.common.beans.pool.Poolable)
     */
    public synchronized void returnObjectToPool(final Poolable object) throws NotInPoolException {
        delegate.returnObjectToPool(object);
        // Wakes threads waiting in getObjectFromPool before their interval ends.
        notifyAll();
    }
}
