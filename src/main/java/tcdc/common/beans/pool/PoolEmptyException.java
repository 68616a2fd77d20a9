package tcdc.common.beans.pool;

import tcdc.common.exception.CommonException;

/**
 * Exception thrown when a Pool has no object available.
 */
public class PoolEmptyException extends CommonException {

    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Create an empty PoolEmptyException.
     */
    public PoolEmptyException() {
        // The no-argument form is for an exhausted pool or an expired block time.
        super();
    }

    /**
     * Create a new PoolEmptyException.
     * @param msg A detailed message about what the problem really is.
     * @param cause The cause of the exception being thrown.
     */
    public PoolEmptyException(final String msg, final Throwable cause) {
        // This form carries the InterruptedException of an interrupted wait.
        super(msg, cause);
    }

}
