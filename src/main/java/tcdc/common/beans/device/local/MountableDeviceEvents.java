package tcdc.common.beans.device.local;

import java.io.Serializable;

import tcdc.common.exception.CommonException;

/**
 * This interface is provided in order to handle
 *  the events that pertain to a mountable device
 */
public interface MountableDeviceEvents extends Serializable
{
    /**
     * Handle an out of space event on the device.
     * @throws CommonException if the event cannot be handled
     */
    void deviceOutOfSpace() throws CommonException;

}
