/*
 * Device-level CommonException, built with a message or with a message and a cause.
 */
package tcdc.common.beans.device;

import tcdc.common.exception.CommonException;

public class DeviceException extends CommonException {

	private static final long serialVersionUID = 1L;

	public DeviceException( final String msg ) {
		super(msg);
	}

	public DeviceException( final String message, final Throwable cause ) {
		super(message, cause);
	}
}
