package tcdc.common.beans.pool;

import org.apache.log4j.Logger;

/**
 * A common superclass to help implement composite pools.
 */
public abstract class AbstractCompositePool implements Pool {

    /** The pool that is using this pool, or null if none. */
    private Pool parentPool;
    
    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getParent()
     */
    public Pool getParent() {
        return parentPool;
    }

	/**
	 * Get the top level pool for purposes of giving back to Poolable objects.
	 * @return The top level pool that this pool is a part of.
	 */
	protected Pool getTopLevelPool() {
		// Walks the parent links up to the root; a cycle in the parents would never end.
		Pool parent = this;
		while(parent.getParent() != null) {
			parent = parent.getParent();
		}
		return parent;
	}

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#setParent(tcdc.common.beans.pool.Pool)
     */
    public void setParent(final Pool parent) {
    	// Only records the parent; MinMaxPool also re-points its idle objects.
    	log.debug("Setting parent pool for "+this+" to: "+parent);
        parentPool = parent;
    }

    /** The log. */
    private static final Logger log =
            Logger.getLogger( AbstractCompositePool.class );
}
