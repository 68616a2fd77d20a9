package tcdc.common.util;

import java.io.File;

/**
 * Helpers about the devices the Java runtime sees.
 */
public class DeviceUtils {

	private DeviceUtils() {
		// static methods only
	}

	/**
	 * @return true when the path is one of the file system roots of <code>File.listRoots()</code>,
	 *         such as "/" or "A:\"
	 */
	public static boolean isJavaFileRootDir(String path) {
		final File[] roots = File.listRoots();
		for (int index = 0; roots != null && index < roots.length; index++) {
			if (roots[index].getPath().equals(path)) {
				return true;
			}
		}
		return false;
	}
}
