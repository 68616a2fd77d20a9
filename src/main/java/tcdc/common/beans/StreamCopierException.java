package tcdc.common.beans;

import tcdc.common.exception.CommonException;

/**
 * <b>Description:</b><br>Custom exception for the streamcopier
 */
public class StreamCopierException extends CommonException {
    /**
     * Raised by StreamCopier when a null input or output stream is supplied.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new StreamCopierException, an internal use error.
     * @param msg a string containing a message describing what happened
     */
    public StreamCopierException(String msg) {
        super(msg);
    }
}
