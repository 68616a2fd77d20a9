/*
 * FileOrDirectoryException subtype with no behaviour of its own, offering no-argument, message and
 * message-with-cause constructors.
 */
package tcdc.common.beans.device;

import tcdc.common.exception.FileOrDirectoryException;

public class AccessDeniedException extends FileOrDirectoryException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException() {
	}

	public AccessDeniedException( final String msg ) {
		super(msg);
	}

	public AccessDeniedException( final String message, final Throwable cause ) {
		super(message, cause);
	}
}
