package tcdc.common.beans.pool;

/**
 * A factory which is able to create PooledObjects. This is used to allow us to reference Pooled objects so that when dislodged from the
 * the pool they can be added back to the pool. This can be used with either a Pool or a BlockingPool.
 */
public interface PooledObjectFactory {

    /**
     * Create a new Poolable object which can be placed in a pool. Any state for the object to be usable should be set up before it is returned.
     * @return A new usable instance of the object
     */
    Poolable createNewPoolInstance();
}
