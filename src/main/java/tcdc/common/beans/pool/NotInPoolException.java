package tcdc.common.beans.pool;

import tcdc.common.exception.CommonException;

/**
 * Thrown when an attempt is made to return an object into the pool that did not come from the pool.
 */
public class NotInPoolException extends CommonException {

    /** The serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new NotInPoolException.
     */
    public NotInPoolException() {
        // Raised when the object is not in the in-use map, including on a second return of the
        // same object.
        super();
    }    
    
    /**
     * Create an exception with a message indicating the problem.
     * @param msg The message to be used in the exception.
     */
    public NotInPoolException(final String msg) {
        super(msg);
    }
}
