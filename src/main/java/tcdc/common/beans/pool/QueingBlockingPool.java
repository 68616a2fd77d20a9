package tcdc.common.beans.pool;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A blocking pool which places all requests for objects in the pool in a queue. The requests are responded to in a fifo manner.
 */
public class QueingBlockingPool extends AbstractBlockingPool {

	/**
	 * Create a blocking pool which wraps a delegate pool.
	 * @param forPool The pool to use as a delegate.
	 */
    public QueingBlockingPool(final Pool forPool) {
        super(forPool);
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#getObjectFromPool()
     */
    public Poolable getObjectFromPool() throws PoolEmptyException, AlreadyInPoolException {
        // Loops until an object is obtained and never times out; blockTime is not used, and every
        // PoolEmptyException from the delegate leads to another try. An interrupted wait ends the
        // call with its PoolEmptyException.
        Poolable result = null;
        while(result == null) {
            try {
                // Waits only when the delegate reports no free slots; free counts slots not yet
                // created, so MinMaxPool grows before anyone queues.
                if (delegate.getObjectsFree() == 0) {
                    addSelfToQueue();
                }
                result = delegate.getObjectFromPool();
            } catch (final PoolEmptyException pee) {
                if (pee.getCause() instanceof InterruptedException) {
                    throw pee;
                }
                // we dont exit loop, try again
                continue;
            }
            break;
        }
        return result;
    }
    
    /**
     * Add the current thread to the queue of waiting threads.
     * @throws PoolEmptyException Thrown if the thread waiting is interrupted.
     */
    private void addSelfToQueue() throws PoolEmptyException {
        // A new Object gives each waiter its own monitor and a queue entry equal to no other.
        final Object queueObject = new Object();
        try {
        	// The monitor is held before enqueuing, so performDequeue cannot notify until wait()
        	// has released it; an object returned before enqueuing is found by the check below.
        	synchronized (queueObject) {
				if (log.isDebugEnabled()) log.debug("No object in pool, so " + Thread.currentThread() + " is going to wait in the queue");
				synchronized (threadQueue) {
					if (delegate.getObjectsFree() > 0) {
						return;
					}
					threadQueue.addLast(queueObject);
				}
				// A single wait with no condition; the loop in getObjectFromPool checks the pool
				// again after any wake-up.
				queueObject.wait();
			}
        } catch (final InterruptedException ie) {
            // The interrupted waiter leaves the queue; if a return has already dequeued it, the
            // wake-up it was sent goes on to the next waiter. The caller's loop passes the
            // exception on.
            synchronized (threadQueue) {
                if (!threadQueue.remove(queueObject)) {
                    performDequeue();
                }
            }
            throw new PoolEmptyException("Error while queuing for an object from the pool", ie);
        }
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.pool.Pool#returnObjectToPool(tcdc.common.beans.pool.Poolable)
     */
    public void returnObjectToPool(final Poolable object) throws NotInPoolException {
        log.debug("Returning object and dequeing");
        // The object goes back to the delegate before a waiter is woken, so the woken thread finds
        // it free.
        delegate.returnObjectToPool(object);
        performDequeue();
    }

    /**
     * Deque the next entry in the queue, waking the waiting thread with notifyAll().
     */
    private void performDequeue() {
    	log.debug("Performing dequeing (getting lock on threadQueue)");
    	synchronized(threadQueue) {
    		if (threadQueue.size() == 0) {
    			return;
    		}
    		log.debug("Got lock on threadQueue");
    		// Wakes exactly one waiter, the oldest, giving first-in first-out service.
    		Object queueObject = threadQueue.removeFirst();
    		log.debug("Lock on queueObject and send it a notifyAll() message");
			synchronized (queueObject) {
				queueObject.notifyAll();
			}
    	}
    }
    
	/**
	 *  {@inheritDoc} 
	 */
	public String toString() {
		return "Queueing pool, for a " + delegate;
	}

    /** List of ordered Objects. */
    private LinkedList<Object> threadQueue = new LinkedList<Object>();

    /** The log. */
    private static final Logger log =
            Logger.getLogger( QueingBlockingPool.class );
}
