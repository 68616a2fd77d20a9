/*
 * Unchecked CommonRuntimeException subtype, so methods may throw it without declaring it.
 */
package tcdc.common.exception;

public class MethodNotImplementedException extends CommonRuntimeException {

    public MethodNotImplementedException(String msg){
        super(msg);
    }
    
    private static final long serialVersionUID = 1L;

}
