/*
 * Supplies directory locations from JVM system properties: the temporary directory, the user's
 * home, and an object-files directory under home.
 */
package tcdc.common.factory;

import java.io.File;
import java.util.Properties;

public class DefaultInformationProvider implements FactoryInformationProvider {

	public String getPersistenceDirectory() {
		String home = getUserHomeDirectoryName();
		// For example, a user.home of /home/a on Unix yields /home/a/object-files.
		return home + File.separator + "object-files";
	}

	public String getTemporaryDirectoryName() {
		Properties properties = System.getProperties();
		return properties.getProperty("java.io.tmpdir");
	}

	public String getUserHomeDirectoryName() {
		Properties properties = System.getProperties();
		return properties.getProperty("user.home");
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static FactoryInformationProvider getInstance() {
		if (instance == null) {
			instance = new DefaultInformationProvider();
		}
		return instance;
	}

	private static DefaultInformationProvider instance = null;

}
