package tcdc.common.threading;

import tcdc.common.exception.CommonException;

/**
 * Thrown when a service thread cannot be started or stopped.
 */
public class ThreadingException extends CommonException {

    public ThreadingException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
