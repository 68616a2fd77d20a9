/*
 * Checked FileOrDirectoryException subtype that is the parent of the copy, create, remove, rename
 * and stat exceptions; constructors pass straight through.
 */
package tcdc.common.exception;

public class FileOpException extends FileOrDirectoryException {
    
    public FileOpException( ){
        super();
    }

    public FileOpException(String msg) {
        super(msg);
    }
    
    public FileOpException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;

}
