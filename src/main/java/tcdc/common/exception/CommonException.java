package tcdc.common.exception;

/**
 * The base mutant (checked) exception for exceptions thrown in the common
 * classes project.
 * 
 */
public class CommonException extends Exception{

    public CommonException() {
        super();
    }

    public CommonException(String message) {
        super(message);
    }

    public CommonException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Checked; with only a cause, the message becomes the cause's toString, per
     * Exception(Throwable).
     */
    public CommonException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
