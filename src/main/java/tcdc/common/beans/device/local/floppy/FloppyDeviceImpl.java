/*
 * Builds file and directory entries for a floppy device through a lazily created factory. Each URI
 * handed to the factory is reduced to its path, made absolute against the working directory, and
 * wrapped in a FloppyFileOrDirectoryImpl tied to this device.
 */
package tcdc.common.beans.device.local.floppy;

import java.io.File;
import java.net.URI;

import tcdc.common.beans.descriptor.FloppyDeviceDescriptor;
import tcdc.common.beans.device.DefaultFileOrDirectoryFactory;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.local.RemovableDeviceImpl;
import tcdc.common.factory.FileOrDirectoryFactory;

public class FloppyDeviceImpl extends RemovableDeviceImpl implements FloppyDevice {
	private static final long serialVersionUID = 1L;

	public FloppyDeviceImpl(FloppyDeviceDescriptor desc) {
		super(desc);
	}

	public FileOrDirectoryFactory getFileOrDirectoryFactory() {
		// The factory field is inherited and created on first call. The check is not synchronized,
		// so two threads calling at once may each build one.
		if (fileOrDirectoryFactory == null) {
			fileOrDirectoryFactory = new DefaultFileOrDirectoryFactory(this) {
				public FileOrDirectory instantiate(URI absolutePath) {
					// Only the URI's path part is used, so scheme and host are dropped. For
					// example, file:/media/fd/a.txt becomes /media/fd/a.txt.
					String normalizedPath = new File(
							absolutePath.getPath())
							.getAbsolutePath();
					return new FloppyFileOrDirectoryImpl(
							FloppyDeviceImpl.this,
							normalizedPath);
				}
			};
		}
		return fileOrDirectoryFactory;
	}
}
