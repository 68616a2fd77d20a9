package tcdc.common.factory;

import tcdc.common.exception.CommonException;

/**
 * Thrown when a factory is unable to configure itself or create what was asked of it.
 */
public class FactoryException extends CommonException {

    public FactoryException(String message) {
        super(message);
    }

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
