package tcdc.common.beans.device.request;

import java.text.MessageFormat;

import tcdc.common.beans.device.local.RemovableDevice;

/**
 * Represents a long running request to either load new removable media into a device, or to take some action on it (eg perform mountings). Used to support, for
 * example, multi-tape backups.
 */
public class VolumeChange extends AbstractRequest {
    /** The serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The volume name of the request. */
    private Object volumeIdentifier;

    /**
     * Create a new request for a VolumeChange device.
     * @param forDevice The device that is requesting.
     * @param volumeIdentifier The volume that is requesting.
     */
    public VolumeChange(final RemovableDevice forDevice, final Object volumeIdentifier) {
        // 40000 milliseconds, the same 40 seconds as the CD request.
        super(40000, forDevice);

        this.volumeIdentifier = volumeIdentifier;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.device.request.AbstractRequest#getRequestDescription()
     */
    protected String getRequestDescription() {
    	// MessageFormat formats a numeric identifier with locale grouping; for example 1234 shows
    	// as "1,234" in English locales.
    	return MessageFormat.format("Please load volume {0} into the device", volumeIdentifier);
    }
}
