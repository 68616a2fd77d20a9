/*
 * Checked CommonException subtype outside the file and removable hierarchies, with message and
 * message-plus-cause constructors.
 */
package tcdc.common.exception;

public class RequestException extends CommonException{

    public RequestException(String msg){
        super(msg);
    }
    
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }    
    
    private static final long serialVersionUID = 1L;
}
