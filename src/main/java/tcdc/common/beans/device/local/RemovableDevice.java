package tcdc.common.beans.device.local;

import tcdc.common.beans.descriptor.RemovableDeviceDescriptor;
import tcdc.common.beans.device.DeviceFeedback;
import tcdc.common.beans.device.request.RemovableRequest;
import tcdc.common.exception.CancelledException;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.RemovableException;
import tcdc.common.exception.VolumeChangeException;

/**
 * This is the interface that is used to identify a device whose
 * volumes can be removed and changed.
 *
 */
public interface RemovableDevice extends MountableDevice
{
    /**
     * Get the next volume when this volume has been completed successfully. The 
     * implementation should handle this by attempting to mount the next device
     * if the user has enabled it, if they have not, they should return an 
     * indication that the user ejected the disk.
     * 
     * @param volumeIdentifier the identifier for the volume that we are looking for
     * @throws VolumeChangeException upon error
     * @throws CancelledException any exception thrown when 
     * the device change was cancelled for any reason
     */
    public void getNextVolume(Object volumeIdentifier) throws VolumeChangeException, CancelledException;
    
    /**
     * Called when the current volume is requested to report the next volume.
     * @return the volume identifier for the next volume
     */
    public Object getNextVolumeIdentifier();
    
    /**
     * Increment the next volume identifier by one.
     */
    public void incrementNextVolumeIdentifier();
    
    /**
     * Initialize the volume identifier to its starting value.
     */
    public void initializeVolumeIdentifier();
    
    /**
     * When this method is called, it indicates to the system that the volume has
     * been completely filled in the case of completedOK being true, or the volume
     * has been completed, all writing is finished.
     * @param completedOK indicates whether the volume was completed OK
     * @param writeExceptions any exceptions that were encountered while writing to 
     * the device. If none were encountered, this is a null 
     * feedback indicating that there were no errors.
     * @throws RemovableException if there was a problem with the removable operation
     */
    public void volumeCompleted(boolean completedOK, DeviceFeedback writeExceptions) 
    throws RemovableException;
    
    /**
     * Eject this removable device allowing users to remove it 
     * from the system.
     * 
     * @throws CommonException upon error
     */
    public void eject() throws CommonException;
    
    /**
     * This method is provided in order to enable the
     * removable device descriptor of this device to be returned.
     *
     * @return the removable device descriptor for this device
     */
    public RemovableDeviceDescriptor getRemovableDeviceDescriptor();    
    
    /**
     * This method is used to handle the specified request.
     * 
     * This method must wait until the operation has been completed in order to ensure that the
     * completion request actually executed.
     * @param request the request to be handled.
     * @return whether or not the request was handled
     */
    public boolean handleRequest(RemovableRequest request);
}
