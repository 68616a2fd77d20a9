/*
 * Checked FileOpException subtype accepting a message and optionally an underlying cause for
 * chaining.
 */
package tcdc.common.exception;

public class StatException extends FileOpException {

    public StatException(String msg) {
        super(msg);
    }

    public StatException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
