/*
 * Checked, message-only exception that the collapse operation throws on failure.
 */
package tcdc.common.collapse;

public class CollapserException extends Exception {

    public CollapserException(String message) {
        super(message);
    }
    
    private static final long serialVersionUID = 1L;
}
