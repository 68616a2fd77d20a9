package tcdc.common.exception;

/**
 * Base runtime exception thrown by classes contained within the common-classes
 * library
 * 
 */
public class CommonRuntimeException extends RuntimeException {

    public CommonRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Unchecked, so callers need not declare it; the message comes from the cause's toString.
     */
    public CommonRuntimeException(Throwable cause) {
        super(cause);
    }

    public CommonRuntimeException(){
        super();
    }
    
    public CommonRuntimeException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;

}
