/*
 * Checked CommonException subtype that is the parent of CancelledException, CDWriterException and
 * VolumeChangeException, so one catch covers them.
 */
package tcdc.common.exception;

public class RemovableException extends CommonException {

    public RemovableException(String msg) {
        super(msg);
    }

    public RemovableException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
