/*
 * CommonException subtype whose single constructor requires both a message and a cause.
 */
package tcdc.common.beans.device.network;

import tcdc.common.exception.CommonException;

public class NetworkingException extends CommonException
{
    private static final long serialVersionUID = 1L;

    public NetworkingException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
    
}
