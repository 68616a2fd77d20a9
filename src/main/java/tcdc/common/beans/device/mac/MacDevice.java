package tcdc.common.beans.device.mac;

import java.io.File;

/**
 * A volume mounted on a Mac: the identifier of its partition and the path it is mounted on.
 */
public class MacDevice {
	private final String identifier;
	private final String volumePath;

	public MacDevice(final String identifier, final String volumePath) {
		this.identifier = identifier;
		this.volumePath = volumePath;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getVolumePath() {
		return volumePath;
	}

	/**
	 * @return the name the volume is mounted under, the last part of its path, or the identifier
	 *         for a volume mounted on the root
	 */
	public String getVolumeName() {
		final String name = new File(volumePath).getName();
		return name.length() == 0 ? identifier : name;
	}
}
