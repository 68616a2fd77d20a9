package tcdc.common.beans.device.mac;

import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.beans.device.attributes.PosixAttributesImpl;
import tcdc.common.exception.CommonException;

public class MacOSXAttributesImpl extends PosixAttributesImpl {
	private static final long serialVersionUID = 1L;

	public MacOSXAttributesImpl(JavaBasedFileOrDirectory owner) {
		super(owner);
	}

	@Override
	public long getSupportedReadCapabilities() throws CommonException {
		// Adds this platform's capability bits to the POSIX set. The write set adds 0x20 and
		// leaves out 1, compared with the read set.
		return super.getSupportedReadCapabilities() | 1L |
				2L | 0x100L | 0x10L | 4L
				| 8L;
	}

	@Override
	public long getSupportedWriteCapabilities() throws CommonException {
		return super.getSupportedWriteCapabilities() | 2L |
				0x100L | 0x10L | 4L | 8L
				| 0x20L;
	}
}
