/*
 * Checked RemovableException subtype built from a message only, with no cause.
 */
package tcdc.common.exception;

public class CancelledException extends RemovableException{
    
    
    public CancelledException( String msg ){
        super( msg );
    }

    private static final long serialVersionUID = 1L;

}
