/*
 * FTPException subtype that can only be built with both a message and a cause.
 */
package tcdc.common.beans.device.network;

public class FTPListParserException extends FTPException
{

    private static final long serialVersionUID = 1L;

    public FTPListParserException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
    
}
