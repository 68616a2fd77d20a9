package tcdc.common.beans.pool;

/**
 * A reusable object able to be handed out by a pool.
 */
public interface Poolable {

    /**
     * Return this object to the pool for later use.
     * @throws NotInPoolException Thrown if the object was not taken from the pool.
     */
    void returnToPool() throws NotInPoolException;

    /**
     * Set the pool that this object belongs to so that it can dislodge itself back into the pool.
     * @param pool The pool that this object belongs to.
     */
    void setOwningPool(Pool pool);
}
