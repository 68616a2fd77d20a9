/*
 * Checked FileOpException subtype taking a message and optionally a cause; any FileOpException
 * handler catches it.
 */
package tcdc.common.exception;

public class CreateException extends FileOpException{

    public CreateException(String msg){
        super(msg);
    }

    public CreateException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;

}
