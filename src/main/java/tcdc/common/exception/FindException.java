/*
 * Checked FileOrDirectoryException subtype beside FileOpException, so FileOpException handlers do
 * not catch it.
 */
package tcdc.common.exception;

public class FindException extends FileOrDirectoryException {

    public FindException(String msg) {
        super(msg);
    }

    public FindException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
