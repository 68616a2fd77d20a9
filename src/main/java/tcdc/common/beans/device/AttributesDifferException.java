/*
 * FileOpException subtype with no behaviour of its own, offering no-argument, message and
 * message-with-cause constructors.
 */
package tcdc.common.beans.device;

import tcdc.common.exception.FileOpException;

public class AttributesDifferException extends FileOpException {

	private static final long serialVersionUID = 1L;

	public AttributesDifferException() {
	}

	public AttributesDifferException( final String msg ) {
		super(msg);
	}

	public AttributesDifferException( final String message, final Throwable cause ) {
		super(message, cause);
	}
}
