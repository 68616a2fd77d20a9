package tcdc.common.beans.device.local;

import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.DeviceOperations;
import tcdc.common.exception.VolumeChangeException;

/**
 * This interface is used to provide a way where we can 
 * collect together the different types of device operations
 * that apply to a mountable device.
 */
public interface MountableDevice extends Device,
        MountableDeviceEvents, DeviceOperations
{
    /**
     * Make a more volumes request from the device because
     * all of the space on the device has been consumed.
     * 
     * @throws VolumeChangeException if the volume change fails
     */
    void doVolumeChange() throws VolumeChangeException;

    /**
     * Return the mountable device descriptor that is associated with this 
     * mountable device.
     * 
     * @return the mountable device descriptor
     */
    MountableDeviceDescriptor getMountableDeviceDescriptor();

    /**
     * @param operations the device operations to be used by this device
     */
    void setDeviceOperations(DeviceOperations operations);
}
