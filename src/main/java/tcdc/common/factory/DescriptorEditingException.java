/*
 * Checked DescriptorException subtype built from a message; any DescriptorException or
 * CommonException handler catches it.
 */
package tcdc.common.factory;

import tcdc.common.exception.DescriptorException;

public class DescriptorEditingException extends DescriptorException {

    public DescriptorEditingException(String msg){
        super(msg);
        
    }
    
    private static final long serialVersionUID = 1L;
}
