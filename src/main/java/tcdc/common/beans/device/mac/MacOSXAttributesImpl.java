package tcdc.common.beans.device.mac;

import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.attributes.PosixAttributesImpl;
import tcdc.common.exception.CommonException;

public class MacOSXAttributesImpl extends PosixAttributesImpl {
	private static final long serialVersionUID = 1L;

	public MacOSXAttributesImpl(JavaBasedFileOrDirectory owner) {
		super(owner);
	}

	@Override
	public long getSupportedReadCapabilities() throws CommonException {
		// Adds this platform's capability bits to the POSIX set. The write set adds ATTR_LINKS and
		// leaves out ATTR_READ, compared with the read set.
		return super.getSupportedReadCapabilities() | Attributes.ATTR_READ |
				Attributes.ATTR_WRITE | Attributes.ATTR_HIDDEN | Attributes.ATTR_GROUP | Attributes.ATTR_EXECUTE
				| Attributes.ATTR_OWNER;
	}

	@Override
	public long getSupportedWriteCapabilities() throws CommonException {
		return super.getSupportedWriteCapabilities() | Attributes.ATTR_WRITE |
				Attributes.ATTR_HIDDEN | Attributes.ATTR_GROUP | Attributes.ATTR_EXECUTE | Attributes.ATTR_OWNER
				| Attributes.ATTR_LINKS;
	}
}
