/*
 * Checked device exception for FTP failures, built with a message and optionally the underlying
 * cause.
 */
package tcdc.common.beans.device.network;

import tcdc.common.beans.device.DeviceException;

public class FTPException extends DeviceException
{
    private static final long serialVersionUID = 1L;

    public FTPException(String msg)
    {
        super(msg);
    }

    public FTPException(String msg, Throwable cause)
    {
        super(msg, cause);
    }    
}
