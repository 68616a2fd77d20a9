/*
 * Exception raised by the device lookups by path or URI when no device can be found for them.
 */
package tcdc.common.factory;

import tcdc.common.exception.CommonException;

public class DeviceNotFoundException extends CommonException
{
   public DeviceNotFoundException(String msg)
   {
      super(msg);
   }

   public DeviceNotFoundException(String message, Throwable cause)
   {
      super(message, cause);
   }

   private static final long serialVersionUID = 1L;
}
