/*
 * Checked RemovableException subtype with message and message-plus-cause constructors, caught by
 * any RemovableException handler.
 */
package tcdc.common.exception;

public class VolumeChangeException extends RemovableException{
    
    public VolumeChangeException(String msg){
        super(msg);
    } 
    
    public VolumeChangeException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;

}
