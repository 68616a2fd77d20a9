/*
 * Networking exception for FTP connection failures, carrying a message and the underlying cause.
 */
package tcdc.common.beans.device.network;

public class FTPConnectionException extends NetworkingException {
	private static final long serialVersionUID = 1L;

	public FTPConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
