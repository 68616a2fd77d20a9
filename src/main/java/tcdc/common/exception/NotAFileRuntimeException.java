/*
 * Unchecked CommonRuntimeException subtype taking just a message, parallel to
 * NotADirectoryRuntimeException.
 */
package tcdc.common.exception;

public class NotAFileRuntimeException extends CommonRuntimeException {

    public NotAFileRuntimeException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
