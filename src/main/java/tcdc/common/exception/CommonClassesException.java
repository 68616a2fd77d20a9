package tcdc.common.exception;

/**
 * The base mutant (checked) exception for exceptions thrown in the common
 * classes project.
 * 
 */
public class CommonClassesException extends Exception{

    public CommonClassesException() {
        super();
    }

    public CommonClassesException(String message) {
        super(message);
    }

    public CommonClassesException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Checked; with only a cause, the message becomes the cause's toString, per
     * Exception(Throwable).
     */
    public CommonClassesException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
