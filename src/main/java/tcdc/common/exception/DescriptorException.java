/*
 * Checked CommonException subtype with a message-only constructor; DescriptorEditingException
 * extends it.
 */
package tcdc.common.exception;

public class DescriptorException extends CommonException{

    private static final long serialVersionUID = 1L;
    
    public DescriptorException(String msg){
        super(msg);
    }

}
