/*
 * Base mountable device that hands mount, unmount and space queries to a DeviceOperations object,
 * created lazily through NativeLibraryFactory unless one was set beforehand. Mount and unmount
 * first check the descriptor's performMounting flag and the current mount state, so each only
 * reaches the operations object when it would change something. An out-of-space event goes to
 * doVolumeChange, which this base class always rejects; subclasses that support volumes override
 * it.
 */
package tcdc.common.beans.device.local;

import java.text.MessageFormat;

import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.DeviceException;
import tcdc.common.beans.device.DeviceImpl;
import tcdc.common.beans.device.DeviceOperations;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.VolumeChangeException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.NativeLibraryFactory;

/**
 * This class is a base implementation of a Mountable Device.
 *
 */
public abstract class MountableDeviceImpl extends DeviceImpl
        implements MountableDevice
{
    public MountableDeviceImpl(
            MountableDeviceDescriptor descriptor)
    {
        super(descriptor);
    }

    /**
     * Volume changes are not supported by this base implementation.
     * @see tcdc.common.beans.device.local.MountableDevice#doVolumeChange()
     */
    public void doVolumeChange()
            throws VolumeChangeException 
    {
        // Always throws, so deviceOutOfSpace fails on any subclass that does not override this
        // method.
        throw new VolumeChangeException(MessageFormat.format("Unable to perform volume change on device {0}", new Object[] {this}));
    }

    /**
     * @see tcdc.common.beans.device.local.MountableDevice#getMountableDeviceDescriptor()
     */
    public MountableDeviceDescriptor getMountableDeviceDescriptor()
    {
        // The cast relies on the constructor accepting only a MountableDeviceDescriptor.
        return (MountableDeviceDescriptor) getDescriptor();
    }

    /**
     * @see tcdc.common.beans.device.DeviceOperations#unmount()
     */
    public void unmount() throws CommonException
    {
        // When mounting is disabled for this device, the call returns without querying the
        // operations object at all.
        if( !getMountableDeviceDescriptor().getPerformMounting())
        {
            // we aren't performing mounts
            return;
        }
        
        if( !isMounted())
        {
            // definitely can't unmount something already unmounted
            return;
        }
        
        getDeviceOperations().unmount();
    }

    /**
     * @see tcdc.common.beans.device.DeviceOperations#mount()
     */
    public void mount() throws CommonException
    {
        if( !getMountableDeviceDescriptor().getPerformMounting())
        {
            // we aren't performing mounts
            return;
        }
        // Skipping an already-mounted device keeps mount() from issuing a second mount command.
        if( isMounted())
        {
            // already mounted, bye
            return;
        }
        
        getDeviceOperations().mount();
    }

    /**
     * @see tcdc.common.beans.device.DeviceOperations#isMounted()
     */
    public boolean isMounted() throws CommonException
    {
        return getDeviceOperations().isMounted();
    }

    /**
     * @see tcdc.common.beans.device.DeviceOperations#getCapacity()
     */
    public long getCapacity() throws CommonException
    {
        // An unmounted device reports a capacity of 0 instead of running the capacity query;
        // getFreeSpace below has no such guard.
        if( !isMounted())
        {
            return 0;
        }
        
        return getDeviceOperations().getCapacity();
    }

    /**
     * @see tcdc.common.beans.device.DeviceOperations#getFreeSpace()
     */
    public long getFreeSpace() throws CommonException
    {
        return getDeviceOperations().getFreeSpace();
    }

    /**
     * @see tcdc.common.beans.device.local.MountableDeviceEvents#deviceOutOfSpace()
     */
    public void deviceOutOfSpace() throws CommonException 
    {
        doVolumeChange();
    }

    protected DeviceOperations getDeviceOperations() throws DeviceException 
    {
        // The first call asks the factory and caches the result, so later calls reuse the same
        // object; a value given to setDeviceOperations bypasses the factory.
        if( deviceOperations == null)
        {
            try
            {
                deviceOperations = NativeLibraryFactory.getInstance().getDeviceOperationsImplementation(this);
            } 
            catch (FactoryException fe)
            {
                // The field stays null on failure, so the next call tries the factory again.
                throw new DeviceException("Unable to create device operations", fe);
            }
        }

        return deviceOperations;
    }
    
    public void setDeviceOperations(DeviceOperations operations)
    {
        deviceOperations = operations;
    }

    /**
     * Mounts the device if it is not mounted and mounting
     * is enabled for it.
     * @throws CommonException
     */
    public void autoMount() throws CommonException
    {
        // mount() repeats both checks, so calling it directly has the same effect.
        if( !isMounted() && getMountableDeviceDescriptor().getPerformMounting())
        {
            mount();
        }
    }

    private static final long serialVersionUID = 1L;
    
    /**
     * Null until getDeviceOperations or setDeviceOperations assigns it.
     */
    private DeviceOperations deviceOperations;
}
