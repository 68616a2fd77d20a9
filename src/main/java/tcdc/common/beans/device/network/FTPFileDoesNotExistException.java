/*
 * Exception extending CommonRuntimeException that declares only a serial version identifier.
 */
package tcdc.common.beans.device.network;

import tcdc.common.exception.CommonRuntimeException;

public class FTPFileDoesNotExistException extends CommonRuntimeException
{
    private static final long serialVersionUID = 1L;    
}
