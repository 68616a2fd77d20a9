package tcdc.common.beans.device;

import tcdc.common.exception.CommonException;

/**
 * Defines operations for devices that allow a user to remove the device's
 * media.
 *  
 */
public interface RemovableDeviceOperations extends DeviceOperations {
	/**
	 * Request that the device be ejected.
	 * 
	 * @throws CommonException
	 */
	public void eject() throws CommonException;
}
