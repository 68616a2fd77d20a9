/*
 * Checked CommonException subtype above FileOpException and FindException, so catching it covers
 * both branches; it also offers a no-argument constructor.
 */
package tcdc.common.exception;

public class FileOrDirectoryException extends CommonException{
    
    public FileOrDirectoryException( ){
        super();
    }

    
    public FileOrDirectoryException(String msg) {
        super(msg);
    }
    
    public FileOrDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;

}
