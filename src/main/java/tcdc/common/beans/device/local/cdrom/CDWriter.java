/*
 * Burns the CD device's update directory to writable media. writeCD builds an ISO image from the
 * update path, makes sure writable media is loaded through a request handled by the device, blanks
 * erasable media that is not empty, writes the image and always deletes the image file afterwards.
 * Command failures are turned into CDWriterException, and progress messages go to an optional
 * feedback object.
 */
package tcdc.common.beans.device.local.cdrom;

import java.io.File;
import java.text.MessageFormat;

import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.beans.device.DeviceFeedback;
import tcdc.common.beans.device.local.RemovableDevice;
import tcdc.common.beans.device.local.command.CDRecord;
import tcdc.common.beans.device.local.command.MkISOFS;
import tcdc.common.beans.device.request.LoadWritableCDMedia;
import tcdc.common.beans.device.request.RemovableRequest;
import tcdc.common.exception.CDWriterException;
import tcdc.common.exception.CancelledException;
import tcdc.common.exception.CommandException;

public class CDWriter {
	private CDROMDeviceImpl cdDevice;
	
	/**
	 * Leaves cdDevice unset; only subclasses can use it.
	 */
	protected CDWriter () { 
	}

	public CDWriter (CDROMDeviceImpl forDevice) {
		cdDevice = forDevice;
	}
	
	public void writeCD (DeviceFeedback feedback) throws CDWriterException, CancelledException {
		try {
			CDROMDescriptor descriptor = (CDROMDescriptor)cdDevice.getDescriptor();
			CDRecord cdrecord = new CDRecord (descriptor);
			MkISOFS mkisofs = new MkISOFS(descriptor);
			postFeedback(feedback, "Creating ISO image ...");
			String imageName = mkisofs.createImageFromPath(cdDevice.getUpdatePath().getFullName());
			try {
				postFeedback(feedback, "Checking for media ...");
				checkMedia(cdrecord);
				postFeedback(feedback, "Erasing media ...");
				eraseDisk(cdrecord);
				postFeedback(feedback, "Writting to media ...");			
				cdrecord.writeImage(imageName);
			} finally {
				// The image file is removed whether or not checking, erasing or writing succeeded;
				// a failure while building the image skips this step, since the image name is
				// never obtained.
				new File(imageName).delete();
			}
		} catch (CommandException ce) {
			throw new CDWriterException (MessageFormat.format("Unable to write CD, error executing commands: {0}", new Object[]{ce.getMessage()}));
		}
	}
	
	private void postFeedback (DeviceFeedback feedback, String msg) {
		// Feedback is optional, and the progress value passed is always 0.
		if (feedback != null)
			feedback.message(msg, 0);
	}
	
	protected void checkMedia (CDRecord cdrecord) throws CDWriterException, CancelledException {
		RemovableRequest request = null;
		try {
			request = new LoadWritableCDMedia ((RemovableDevice)cdDevice.getRoot().getDevice(), cdrecord);
		} catch (CommandException ce) {
			throw new CDWriterException (MessageFormat.format(
				"Unable to to construct request for media at {0}", new Object[]{cdDevice.getRoot().getFullName()}));
		}
		request.setRequestCancelled(false);
		int attempts = 0;
		// Up to three rounds: each round fails at once if the device cannot handle the request,
		// and stops with CancelledException if a user cancelled it.
		while (!request.getRequestHandled() && (attempts < 3)) {			
			if (!cdDevice.handleRequest(request))
				throw new CDWriterException(MessageFormat.format(
					"Unable to to load media at {0}", new Object[]{cdDevice.getRoot().getFullName()}));			
			if (request.getRequestCancelled())
				throw new CancelledException ("Request to load media was cancelled");
			attempts++;
		}
		// Three rounds without the request being handled is treated as a timeout rather than a
		// device error.
		if (attempts == 3 && !request.getRequestHandled())
			throw new CancelledException ("The request to load media for the backup timed out without a response from any user");
	}
	
	protected void eraseDisk (CDRecord cdrecord) throws CDWriterException {
		try {
			// Only media that is both erasable and holding data is blanked, in fast mode; blank
			// media and media that cannot be erased are written as they are.
			if (cdrecord.isErasable() && !cdrecord.isEmpty())
				cdrecord.blank(CDRecord.BLANK_FAST);
		} catch (CommandException ce) {
			throw new CDWriterException (MessageFormat.format("Error executing cdrecord command: {0}", new Object[]{ce.getMessage()}));
		}
	}
}
