/*
 * Floppy entry that passes its device and absolute path name unchanged to the removable-entry base
 * class.
 */
package tcdc.common.beans.device.local.floppy;

import tcdc.common.beans.device.local.MountableDevice;
import tcdc.common.beans.device.local.RemovableFileOrDirectoryImpl;

public class FloppyFileOrDirectoryImpl extends RemovableFileOrDirectoryImpl
		implements FloppyFileOrDirectory {
	private static final long serialVersionUID = 1L;

	public FloppyFileOrDirectoryImpl(MountableDevice onDevice, String name) {
		super(onDevice, name);
	}

}
