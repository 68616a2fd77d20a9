package tcdc.common.beans.pool;

/**
 * A common superclass for blocking pools. Uses the decorator pattern to implement much of the generic functionality of the Pool interface.
 */
public abstract class AbstractBlockingPool extends AbstractCompositePool implements BlockingPool {

    /** The Pool we are delegating to.*/
    protected Pool delegate;

    /** The time we will wait for one of our Poolable objects to be returned. */
    protected int blockTime;

    /**
     * Create a new pool based on the delegate pool provided.
     * @param forPool The delegate to be used by this pool.
     */
    public AbstractBlockingPool(final Pool forPool) {
        // Registering as parent makes the delegate give this wrapper to its objects as their
        // owning pool, so returned objects pass through the blocking logic.
        delegate = forPool;
        delegate.setParent(this);
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.BlockingPool#setBlockTime(int)
     */
    public void setBlockTime(final int milliseconds) {
        // Defaults to 0; only SimpleBlockingPool reads it.
        blockTime = milliseconds;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getObjectsInUse()
     */
    public int getObjectsInUse() {
    	// The counts come from the delegate; this wrapper keeps no count of its own.
    	return delegate.getObjectsInUse();
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getSizeOfPool()
     */
    public int getSizeOfPool() {
        return delegate.getSizeOfPool();
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getObjectsFree()
     */
    public int getObjectsFree() {
        return delegate.getObjectsFree();
    }
}
