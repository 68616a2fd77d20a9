package tcdc.common.beans.device.attributes;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.exception.CommonException;

public class UnixAttributesImpl
	extends PosixAttributesImpl {

	private static final long	serialVersionUID	= 1L;

	public UnixAttributesImpl(JavaBasedFileOrDirectory forEntry) {
		super(forEntry);
	}

	/*
	 * Used to re-read the filesystem type assuming that the AttributesProvider
	 * has been created already.
	 * 
	 * @return The type of the filesystem.
	 */
	private int reReadFilesystemType() {
		// Non-mountable devices fall back to FILESYSTEM_DEFAULT, which gets the same masks as
		// FILESYSTEM_UNIX_NATIVE.
		Device device = getRelatedFileObject().getDevice();
		DeviceDescriptor descriptor = device.getDescriptor();
		if (descriptor instanceof MountableDeviceDescriptor) {
			return ((MountableDeviceDescriptor) descriptor).getFileSystemType();
		}// end if()
		else
			log.warn("postConstruction() called with a Device of " + device.getClass().getName() + ". I don't know what type of filesystem this is, so I'm assuming it's FILESYSTEM_DEFAULT");
		return MountableDeviceDescriptor.FILESYSTEM_DEFAULT;
	}// end reReadFileSystemType()

	public long getSupportedReadCapabilities()
		throws CommonException {
		long retVal = 0;

		/*
		 * Now we reachout to the Device object and find out what type of
		 * filesystem this guy is!
		 */
		switch (reReadFilesystemType()) {
			// Types other than these three get an empty read mask.
			case MountableDeviceDescriptor.FILESYSTEM_DEFAULT:
			case MountableDeviceDescriptor.FILESYSTEM_UNIX_NATIVE:
				// 12551 has neither bit 8 nor bit 16, so the next line adds them.
				retVal = 12551L;

				// Owner ID (8) and group ID (16).
				retVal |= 0x18L;
				break;
			case MountableDeviceDescriptor.FILESYSTEM_VFAT_ON_UNIX:
				retVal |= Attributes.ATTR_HIDDEN;
				break;
		}// end switch()

		return retVal;
	}// end getSupportedReadCapabilities()

	public long getSupportedWriteCapabilities()
		throws CommonException {
		long retVal = super.getSupportedWriteCapabilities() |
			Attributes.ATTR_HIDDEN |
			Attributes.ATTR_EXECUTE |
			Attributes.DATE_ACCESSED;
		// Only root may change owner ID (8) and group ID (16).
		if (PosixAttributesImpl.getEffectiveUserID() == 0)
			retVal |= 0x18L;
		return retVal;
	}

	/*
	 * ============================================================
	 * ====================================== Private Variables
	 */
	private static final Logger	log	= Logger.getLogger(UnixAttributesImpl.class);
}
