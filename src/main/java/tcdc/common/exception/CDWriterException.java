/*
 * Checked RemovableException subtype, so any handler catching RemovableException or
 * CommonException also catches it; takes a message and optional cause.
 */
package tcdc.common.exception;

public class CDWriterException extends RemovableException {

    public CDWriterException(String message) {
        super(message);
    }

    public CDWriterException(String message, Throwable cause) {
        super(message, cause);
    }
    
    private static final long serialVersionUID = 1L;

}
