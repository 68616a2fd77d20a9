package tcdc.common.beans.pool;

import tcdc.common.exception.CommonException;

/**
 * Thrown when an object is attempted to be added to a pool that is already in the pool.
 */
public class AlreadyInPoolException extends CommonException {

    /** The serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Create an exception with a message indicating the problem.
     * @param msg The message to be used in the exception.
     */
    public AlreadyInPoolException(final String msg) {
        // MinMaxPool raises this when contains() finds an equal object already idle in its list.
        super(msg);
    }
}
