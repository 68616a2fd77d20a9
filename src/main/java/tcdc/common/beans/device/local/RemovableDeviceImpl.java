package tcdc.common.beans.device.local;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.RemovableDeviceDescriptor;
import tcdc.common.beans.device.DeviceException;
import tcdc.common.beans.device.DeviceFeedback;
import tcdc.common.beans.device.NullFeedback;
import tcdc.common.beans.device.RemovableDeviceOperations;
import tcdc.common.beans.device.request.RemovableRequest;
import tcdc.common.beans.device.request.RemovableRequestHandler;
import tcdc.common.beans.device.request.VolumeChange;
import tcdc.common.exception.CancelledException;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.RemovableException;
import tcdc.common.exception.RequestException;
import tcdc.common.exception.VolumeChangeException;
import tcdc.common.factory.RequestHandlerFactory;

/**
 * This is the base class that is used to represent the removable
 * devices that we deal with.
 *
 *
 */
public abstract class RemovableDeviceImpl 
extends MountableDeviceImpl
implements RemovableDevice
{
    public RemovableDeviceImpl(
            RemovableDeviceDescriptor desc)
    {
        super(desc);
    }

    /**
     * @see tcdc.common.beans.device.local.RemovableDevice#eject()
     */
    public void eject() throws CommonException
    {
        // The factory result must be a RemovableDeviceOperations, or the cast below fails.
        getRemovableDeviceOperations().eject();
    }

    /**
     * @see tcdc.common.beans.device.local.RemovableDevice#getRemovableDeviceDescriptor()
     */
    public RemovableDeviceDescriptor getRemovableDeviceDescriptor()
    {
        // The constructor accepts only a RemovableDeviceDescriptor, which is what this cast
        // expects.
        return (RemovableDeviceDescriptor) getMountableDeviceDescriptor();
    }

    /**
     * @see tcdc.common.beans.device.local.RemovableDevice#handleRequest(tcdc.common.beans.device.request.RemovableRequest)
     */
    public boolean handleRequest(RemovableRequest request)
    {
        RemovableRequestHandler handler = RequestHandlerFactory.getInstance()
                .getImplementation();

        // A missing handler and a handler that throws RequestException both produce false and a
        // log entry, never an exception.
        if (handler == null)
        {
            log.warn(MessageFormat
                    .format(
                            "No request handler is available. Request {0} not handled.",
                            new Object[]
                            {request}));
            return false;
        }

        try
        {
            handler.handleRequest(request);
            return true;
        }
        catch (RequestException re)
        {
            log.error("Error while handling request", re);
            return false;
        }
    }

    /**
     * Get the next volume when this volume has been completed successfully. The
     * implementation should handle this by attempting to mount the next device
     * if the user has enabled it, if they have not, they should return an
     * indication that the user ejected the disk.
     * 
     * @param volumeIdentifier
     *            the identifier for the volume that we are looking for
     * 
     * @throws VolumeChangeException
     * @throws CancelledException
     * @see
     * tcdc.common.beans.device.local.RemovableDevice#getNextVolume(java.lang.Object)
     */
    public void getNextVolume(Object volumeIdentifier) throws VolumeChangeException, CancelledException
    {
        // The request object is kept so that its cancelled flag can be read once the handler
        // returns.
        VolumeChange vChange = new VolumeChange(this, volumeIdentifier);
        
        if( log.isDebugEnabled())
        {
            log.debug(MessageFormat.format("Attempting to change to volume {0}",new Object[] {volumeIdentifier}));
        }

        // A false result covers both a missing handler and a failed request, although the message
        // names only the first.
        if (!handleRequest(vChange))
        {
            throw new VolumeChangeException(MessageFormat
                    .format(
                            "Unable to request volume change (to volume {0}) because no request handler has been set.",
                            new Object[]
                            {volumeIdentifier}));
        }
        
        // This relies on handleRequest waiting for completion, so the flag is final when it is
        // read.
        if( vChange.getRequestCancelled())
        {
            throw new CancelledException(MessageFormat.format("Request to change to volume {0} was cancelled",new Object[] {volumeIdentifier}));
        }
    }

    /**
     * @see tcdc.common.beans.device.DeviceImpl#startingWithDevice()
     */
    @Override
    public void startingWithDevice() throws CommonException
    {
        // Each run of the device restarts numbering at 1, while a device not yet started holds 0.
        initializeVolumeIdentifier();
    }
    
    /**
     * Initialize the volume identifier.
     */
    public void initializeVolumeIdentifier()
    {
        volumeID = 1;
    }
    
    /**
     * Return the next identifier to be used for the next volume
     */
    public Object getNextVolumeIdentifier()
    {
        return new Integer(volumeID);
    }
    
    /**
     * Increment the next volume identifier by one.
     */
    public void incrementNextVolumeIdentifier()
    {
        volumeID++;
    }
    
    /**
     * @see tcdc.common.beans.device.local.RemovableDevice#volumeCompleted(boolean, tcdc.common.beans.device.DeviceFeedback)
     */
    public void volumeCompleted(boolean completedOK,
            DeviceFeedback writeExceptions) throws RemovableException
    {
        
    }
    
    /**
     * @see tcdc.common.beans.device.local.MountableDevice#doVolumeChange()
     */
    @Override
    public void doVolumeChange() throws VolumeChangeException
    {
          // Order matters: the current volume is completed, then the number advances, then the
          // next volume is requested. Straight after start the first change therefore asks for
          // volume 2.
          try
          {
              volumeCompleted(true, new NullFeedback());
          }
          catch( RemovableException re)
          {
              // The volume number has not been advanced at this point, so a failed completion
              // leaves it unchanged.
              throw new VolumeChangeException("Unable to complete the existing volume", re);
          }
          
          incrementNextVolumeIdentifier();
          
          try
          {
              getNextVolume(getNextVolumeIdentifier());
          }
          catch( CancelledException ce)
          {
              // By this point the number has already advanced, so a cancelled request leaves it
              // one higher.
              throw new VolumeChangeException("Request for next volume was cancelled", ce);
          }
          
    }
    
    protected RemovableDeviceOperations getRemovableDeviceOperations() throws DeviceException 
    {
        return (RemovableDeviceOperations) super.getDeviceOperations();
    }
    

    /**
     * Log for everyone
     */
    private static final Logger log = Logger.getLogger(RemovableDeviceImpl.class);
    
    /**
     * For identifying each of the peices of the volume
     */
    private int volumeID = 0;

    private static final long serialVersionUID = 1L;
}
