/*
 * Checked FileOpException subtype accepting a message and optionally an underlying cause for
 * chaining.
 */
package tcdc.common.exception;

public class RenameException extends FileOpException{

    public RenameException(String msg){
        super(msg);
    }

    public RenameException(String message, Throwable cause) {
        super(message, cause);
    }
    
    private static final long serialVersionUID = 1L;

}
