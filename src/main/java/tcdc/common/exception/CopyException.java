/*
 * Checked FileOpException subtype, so a catch of FileOpException or FileOrDirectoryException also
 * receives it.
 */
package tcdc.common.exception;

public class CopyException extends FileOpException{
    
    public CopyException(String msg){
        super(msg);
    }

    public CopyException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;

}
