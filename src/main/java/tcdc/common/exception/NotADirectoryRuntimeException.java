/*
 * Unchecked CommonRuntimeException subtype built from a message; callers need not declare it.
 */
package tcdc.common.exception;

public class NotADirectoryRuntimeException extends CommonRuntimeException {

    public NotADirectoryRuntimeException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;

}
