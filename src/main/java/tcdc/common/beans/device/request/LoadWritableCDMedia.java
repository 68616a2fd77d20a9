package tcdc.common.beans.device.request;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.local.RemovableDevice;
import tcdc.common.beans.device.local.command.CDRecord;
import tcdc.common.exception.CommandException;
import tcdc.common.exception.FileOpException;

/**
 * Represents a long running request to either load new removable media into a device, either a blank CDR or CDRW.
 */
public class LoadWritableCDMedia extends AbstractRequest {
    /** The serialVersionUID. */
    private static final long serialVersionUID = 1L;
    /** The log. */
    private static final Logger log =
            Logger.getLogger( LoadWritableCDMedia.class );

    /** The CDRecord of the request. */
    private transient CDRecord cdrecord;
    /** Is media already loaded at request creation. */
    private boolean mediaLoaded;
    /** Is the media empty? */
    private boolean mediaEmpty;
    /** Is the media erasable? */
    private boolean mediaErasable;
    /** The (local) name of the root of the device. */
    private String rootOfDevice;

    /**
     * Create a new request for a CDRecord device.
     * @param forDevice The device that is requesting.
     * @param record The CDRecord of the request.
     * @throws CommandException Thrown if we are unable to get properties from the command.
     */
    public LoadWritableCDMedia(final RemovableDevice forDevice, final CDRecord record) throws CommandException {
        // 40000 milliseconds, that is 40 seconds.
        super(40000, forDevice);

        cdrecord = record;
        // A failure to find the root is rethrown as CommandException, so construction has a single
        // failure type.
        try {
            rootOfDevice = forDevice.getRoot().getFullName();
        } catch (FileOpException foe) {
            throw new CommandException("Unable to get the root of the device", foe);
        }
        // These flags are a snapshot taken at creation and only choose the description text;
        // getRequestHandled queries the drive each time.
        mediaLoaded =record.isMediaLoaded();
        mediaEmpty = record.isEmpty();
        mediaErasable = record.isErasable();
    }

    /**
     * Test if this request has been handled.
     * @return True if the request has been handled.
     */
    public boolean getRequestHandled() {
        try {
            // Handled means media is loaded and writable, either erasable or blank. The flag
            // stored by setRequestHandled is ignored here, and a command failure counts as not
            // handled.
            return cdrecord.isMediaLoaded() && (cdrecord.isErasable() || cdrecord.isEmpty());
        } catch (CommandException ce) {
            log.error("Error deciding if request has been handled", ce);
            return false;
        }
    }
    /* (non-Javadoc)
     * @see tcdc.common.beans.device.request.AbstractRequest#getRequestDescription()
     */
    protected String getRequestDescription() {
        StringBuffer description = new StringBuffer();
        // Loaded, not empty and not erasable means a used CDR, so the user is asked to swap it.
        if (mediaLoaded && !mediaEmpty && !mediaErasable) {
            description.append("You appear to have inserted a used CDR, please insert either a blank CDR or CDRW into CD burner at {0}");
        } else {
            description.append("Please load a blank CDR or CDRW into the CD burner at {0}");
        }
        return MessageFormat.format(description.toString(), rootOfDevice);
    }
    /**
     *  {@inheritDoc} 
     */
    public String toString() {
            return "Load media at " + rootOfDevice + ", cancelled:" + getRequestCancelled();
    }
}
