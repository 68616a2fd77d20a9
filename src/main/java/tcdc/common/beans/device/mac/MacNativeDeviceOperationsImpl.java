package tcdc.common.beans.device.mac;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tcdc.common.beans.device.NativeDeviceOperationsImpl;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.NativeLibraryFactory;

public class MacNativeDeviceOperationsImpl extends NativeDeviceOperationsImpl {
	private static final long serialVersionUID = 1L;

	public MacNativeDeviceOperationsImpl(final String mountPoint) {
		super(mountPoint);
	}

	/**
	 * @return a list of detected partitions on the hard disks by examining
	 *         mounted volumes.
	 * @throws FactoryException if it couldn't load the native libraries 
	 */
	public static List<MacDevice> getHardDisks() throws FactoryException {
		// Obtaining the instance makes sure the native libraries are loaded
		NativeLibraryFactory.getInstance();
		final List<MacDevice> devices = new ArrayList<MacDevice>();
		// A null result from the native call gives an empty list rather than an error.
		final String[] allVolumeNames = getMountedVolumes();
		if (allVolumeNames != null) {
			for (int index = 0; index < allVolumeNames.length; index++) {
				final String deviceCSV = allVolumeNames[index];
				// Each entry should hold three comma-separated fields: identifier, volume path and
				// an ignored third field. The groups are greedy, so extra commas end up in the
				// first field: "a,b,c,d" gives identifier "a,b". Entries that don't match are
				// skipped.
				final Pattern devicePattern = Pattern
						.compile("(.*),(.*),(.*)");
				final Matcher matcher = devicePattern.matcher(deviceCSV);
				if (matcher.matches()) {
					final String identifier = matcher.group(1);
					final String volumePath = matcher.group(2);
					devices.add(new MacDevice(identifier, volumePath));
				}
			}
		}
		return devices;
	}

	private static native String[] getMountedVolumes();
}
