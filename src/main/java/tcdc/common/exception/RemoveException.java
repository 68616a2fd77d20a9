/*
 * Checked FileOpException subtype accepting a message and optionally an underlying cause for
 * chaining.
 */
package tcdc.common.exception;

public class RemoveException extends FileOpException {

    public RemoveException(String msg) {
        super(msg);
    }

    public RemoveException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
