package tcdc.common.beans.pool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A pool which will grow and shrink between a user defined limit (ie it is dynamic).
 */
public class MinMaxPool extends AbstractCompositePool implements Pool {

	/** The minimum number of objects in the pool. */
    private int minimum;

    /** The maximum number of objects in the pool. */
    private int maximum;

    /** The factory to create new objects. */
    private PooledObjectFactory factory;

    /**
     * Create a new MinMaxPool with the factory for the raw objects, and the min/max values.
     * @param objectFactory The factory used to create PooledObjects to be used in the pool
     * @param min The minimum number of objects in the pool.
     * @param max The maximum number of objects in the pool.
     * @throws AlreadyInPoolException Thrown if an object is added to the pool twice.
     */
    public MinMaxPool(final PooledObjectFactory objectFactory, final int min, final int max) throws AlreadyInPoolException {
        // min and max are stored unchecked; the minimum is created eagerly even when it exceeds
        // max.
        minimum = min;
        maximum = max;
        factory = objectFactory;

        // Runs before any parent is set, so these objects first get this pool as owner; setParent
        // re-points them later.
        allocateMinimumObjects();
    }
    
    /**
     * Allocate the minimum number of objects to the pool.
     * @throws AlreadyInPoolException Thrown if the object is already in the pool.
     */
    private void allocateMinimumObjects() throws AlreadyInPoolException {
        // A minimum of zero or less creates nothing.
        for( int i=0; i<minimum; i++ ) {
            addToPool(createNewObject());
        }
    }

    /**
     * Adds the specified object to the pool, ensuring that the same object is not added twice.
     * @param object The object to add to the pool.
     * @throws AlreadyInPoolException Thrown if the object is already being managed in the pool.
     */
    private void addToPool(final Poolable object) throws AlreadyInPoolException {
    	// contains() compares with equals, so a factory that returns equal objects triggers this;
    	// the check scans the whole idle list.
    	if (pooledObjects.contains(object)) {
    		throw new AlreadyInPoolException("Unable to add object to pool. The same object is already being managed!"); 
    	} else {
    		pooledObjects.addLast(object);
    	}
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getObjectFromPool()
     */
    public synchronized Poolable getObjectFromPool() throws PoolEmptyException, AlreadyInPoolException {
        // The pool grows lazily: a new object is made only when none is idle and fewer than max
        // are in use. With max 3, three in use and none idle, PoolEmptyException is thrown.
        if (pooledObjects.size() == 0) {
            if (inUseObjects.size() >= maximum) {
                throw new PoolEmptyException();
            }

            if (log.isDebugEnabled()) log.debug("Request for new object requires adding additional object to the pool. Object being added");
            addToPool(createNewObject());
        }

        if (log.isDebugEnabled()) {
            log.debug("Getting object from poolObjects of size:"+pooledObjects.size());
            log.debug("Inserting into the 'inuse' list of size:"+inUseObjects.keySet().size());
        }

        // Objects are taken from the head and returned at the tail, so idle objects are reused in
        // rotation.
        final Poolable result = pooledObjects.remove(0);
        // The map is used as a set; every value is null.
        inUseObjects.put(result, null);

        if (log.isDebugEnabled()) {
            log.debug("Object taken from pool, which now has size: "+pooledObjects.size());
            log.debug("Object inserted into inUse list, which now has size: "+inUseObjects.keySet().size());
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#returnObjectToPool(tcdc.common.beans.pool.Poolable)
     */
    public synchronized void returnObjectToPool(final Poolable object) throws NotInPoolException {
        // Only objects currently handed out can be returned, so a second return of the same object
        // fails.
        if (!inUseObjects.containsKey(object)) {
            throw new NotInPoolException();
        }
        inUseObjects.remove(object);
        pooledObjects.addLast(object);
        // The owner is reset to the current top-level pool in case a parent was set while the
        // object was out.
        object.setOwningPool(getTopLevelPool());
        if (log.isDebugEnabled()) log.debug("Object returned into pool, "+inUseObjects.size()+" objects now in use");
    }

    /**
     * Create a new object for use in the pool.
     * @return A new object to be placed in the pool.
     * @throws AlreadyInPoolException Thrown if the object is already in the pool.
     */
    protected Poolable createNewObject() throws AlreadyInPoolException {
    	Poolable newObject = factory.createNewPoolInstance();
    	// The top-level pool is used so that returnToPool goes through the outermost wrapper.
    	Pool owningPool = getTopLevelPool();
        if (log.isDebugEnabled()) log.debug("Telling "+newObject+" that its owning pool is "+owningPool);
        newObject.setOwningPool(owningPool);
        return newObject;
    }

    /**
     * The minimum number of objects in the pool.
     * @return The minimum number of objects in the pool.
     */
    public int getMinimum() {
        return minimum;
    }

    /**
     * The maximum number of objects in the pool.
     * @return The maximum number of objects in the pool.
     */
    public int getMaximum() {
        return maximum;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getObjectsInUse()
     */
    public synchronized int getObjectsInUse() {
        return inUseObjects.keySet().size();
    }
    
    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.AbstractCompositePool#setParent(tcdc.common.beans.pool.Pool)
     */
    public void setParent(final Pool parent) {
        super.setParent(parent);
        // Only idle objects are re-pointed to the new parent; objects in use get the top-level
        // pool when they are returned.
        synchronized(this) {
        	final Iterator iter = pooledObjects.iterator();
        	while(iter.hasNext()) {
        		final Poolable idleObject = (Poolable)iter.next();
				idleObject.setOwningPool(parent);
        	}
        }
    }
    
    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getSizeOfPool()
     */
    public synchronized int getSizeOfPool() {
        // Size is the maximum, not the number of objects created so far.
        return maximum;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getObjectsFree()
     */
    public synchronized int getObjectsFree() {
        // Counts slots not yet created as free. With max 5, two in use and one idle, this gives 3.
        return getSizeOfPool() - getObjectsInUse();
    }

    /**
     * Used for debugging purposes to print out the details of this pool.
     * @return A human readable summary of this pool's details.
     */
    public String toString() {
        return "MinMaxPool ("+minimum+", "+maximum+")";
    }

    /** The List of objects ready to be used. */
    LinkedList<Poolable> pooledObjects = new LinkedList<Poolable>();
    /** The Map of objects currently in use. */
    Map<Poolable, Object> inUseObjects = new HashMap<Poolable, Object>();

    /** The log. */
    private static final Logger log =
            Logger.getLogger( MinMaxPool.class );
}
