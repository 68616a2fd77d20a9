package tcdc.common.beans.device;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

import tcdc.common.application.Application;
import tcdc.common.beans.device.local.fixed.FixedDevice;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FileOrDirectoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.NativeLibraryFactory;
import tcdc.common.factory.URIFactory;
import tcdc.common.util.StringUtilities;

/**
 * implements common operations needed by a File Node implementation
 *  
 */
public class JavaFileOperations {
	/**
	 * Pool of reusable Perl5Util instances
	 */
	protected static ObjectPool perl5Pool = new GenericObjectPool(
			new BasePoolableObjectFactory() {
				public Object makeObject() throws Exception {
					return new Perl5Util();
				}
			});

	/**
	 * Returns the given file resolved against the install.path system
	 * property (or the current directory if unset).
	 */
	public static java.io.File getFileAtInstallPath(String file) {
		// A relative install.path yields a relative file.
		return new java.io.File(System.getProperty("install.path", "."),
				file);
	}

	/**
	 * Searches for the given executable in several common locations. Returns
	 * the absolute path to the executable if found, otherwise returns null.
	 * 
	 * @param commandName
	 *            the name of the command to find (could be 'chmod' or 'mkisofs'
	 *            or 'burner')
	 * 
	 * @return null if the command could not be found, the absolute path to the
	 *         command if it could be found
	 */
	public static String findUnixOrWindowsCommand(String commandName) {
		// Returns null on any OS that is neither kind, without checking the file system.
		if (!(isUnix() || isWindows()))
			return null;

		Collection locations = new ArrayList();
		String defaultLocation = System.getProperty("user.dir", ".");
		// install.path takes precedence. Without it, user.dir is used, and then ".".
		String location = System.getProperty("install.path", defaultLocation);
		if(log.isDebugEnabled()){
			log.debug("Searching for " + commandName + " in " + new java.io.File(location).getAbsolutePath());
		}
		// Order matters: the first existing match wins, so install-path copies take precedence
		// over system directories. exists() also matches a directory of that name.
		locations.add(location + "/cdrtools");
		locations.add(location + "/common/bin");
		locations.add("/bin");
		locations.add("/usr/bin");
		locations.add("/usr/local/bin");
		locations.add("/sbin");
		locations.add("/usr/sbin");
		Iterator iter = locations.iterator();
		while (iter.hasNext()) {
			java.io.File command = new java.io.File(iter.next().toString(), commandName);
			if (command.exists()) {
				return command.getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 * Returns true if the operating system is one of the Unix-like OS types
	 * 
	 * @return true if the OS type is OS_LINUX, OS_UNIX or OS_MAC
	 */
	public static boolean isUnix() {
		return ((NativeLibraryFactory.getOSType() == NativeLibraryFactory.OS_LINUX)
				|| (NativeLibraryFactory.getOSType() == NativeLibraryFactory.OS_UNIX) || (NativeLibraryFactory
				.getOSType() == NativeLibraryFactory.OS_MAC));
	}

	/**
	 * creates a temporary directory in the directory referenced by within
	 * 
	 * @param within
	 *            the directory in which to create the new temporary directory
	 * @return the new temporary directory
	 * @throws CommonException
	 *  
	 */
	public static Directory createTemporaryDirectory(Directory within)
			throws CommonException {
		return doCreateTempDir(within);
	}

	/**
	 * creates a temporary file in the directory referenced by within
	 * 
	 * @param within
	 *            the directory in which to create the new temporary file
	 * @return the new temporary file
	 * @throws CommonException
	 *  
	 */
	public static File createTemporaryFile(Directory within)
			throws CommonException {
		return doCreateTempFile(within);
	}

	/**
	 * creates a temporary directory in the system temp dir
	 * 
	 * @return the new temporary directory
	 * @throws CommonException
	 *  
	 */
	public static Directory createTemporaryDirectory() throws CommonException {
		// Throws ClassCastException if the system drive's device is not a FixedDevice.
		FixedDevice sysDev = (FixedDevice) FactoryFactory.getDeviceFactory()
				.getDevice(
						FactoryFactory.getDescriptorFactory()
								.getSystemDriveDescriptor());
		return doCreateTempDir(sysDev.getSystemTemporaryDirectory());
	}

	/**
	 * creates a temporary file in the system temp dir
	 * 
	 * @return the new temporary file
	 * @throws CommonException
	 *  
	 */
	public static File createTemporaryFile() throws CommonException {
		FixedDevice sysDev = (FixedDevice) FactoryFactory.getDeviceFactory()
				.getDevice(
						FactoryFactory.getDescriptorFactory()
								.getSystemDriveDescriptor());
		return doCreateTempFile(sysDev.getSystemTemporaryDirectory());
	}

	private static Directory doCreateTempDir(Directory within)
			throws CommonException {
		// The returned entry has already had deleteOnExit called on it.
		Directory tempDir = within.createDirectoryInDirectory(
				createTemporaryFilename("da4_", 8, "_tmp"));
		tempDir.deleteOnExit();
		if(log.isDebugEnabled()){
			log.debug(MessageFormat.format(
					"Creating temp directory {0} (deleted on JVM exit)",
					new Object[]{
						tempDir
					}
			));
		}
		return tempDir;
	}

	private static File doCreateTempFile(Directory within)
			throws CommonException {
		File tempFile = within.createFileInDirectory(
				createTemporaryFilename("da4_", 8, "_tmp"));
		tempFile.deleteOnExit();
		if(log.isDebugEnabled()){
		log.debug(MessageFormat.format(
					"Create temp file {0} (deleted on JVM exit)",
					new Object[]{
							tempFile
					}
			));
		}
		return tempFile;
	}

	/**
	 * Translate a path that was based in the filesystem named 'originPath'
	 * (Windows or Unix) to send it to the destination, using the separator
	 * detected from the destination path.
	 * 
	 * @param originPath
	 * @param destinationPath
	 * @param thingToBeTranslated
	 * @return
	 */
	public static String translateFromOriginToDestination(String originPath,
			String destinationPath, String thingToBeTranslated) {
		String destSep = detectSeparator(destinationPath);
		return translateFromOriginToDestination(originPath, destinationPath,
				thingToBeTranslated, destSep);
	}

	public static String detectSeparator(String path) {
		// Any forward slash wins, even if backslashes are also present. A string with neither,
		// such as "C:", falls back to the platform separator.
		if (path.startsWith("/") || (path.indexOf("/") != -1)) {
			return "/";
		}
		if (path.startsWith("\\\\") || (path.indexOf("\\") != -1)) {
			return "\\";
		}
		return java.io.File.separator;
	}

	/**
	 * The prefix test ignores case even on case-sensitive systems, and the remainder keeps its own
	 * case and separators. Example: origin "/home/u", destination "/mnt/x", thing "/home/u/a/b"
	 * gives remainder "/a/b" and result "/mnt/x/a/b".
	 */
	public static String translateFromOriginToDestination(String originPath,
			String destinationPath, String thingToBeTranslated,
			String destinationPathSeparator) {
		if (!thingToBeTranslated.toLowerCase().startsWith(
				originPath.toLowerCase())) {
			throw new RuntimeException(MessageFormat.format(
					"translateFromOriginToDestination() call failed while translating {0} from {1} to {2}"
							+ ", name does not begin with: {1}",
					new Object[] { thingToBeTranslated, originPath,
							destinationPath }));
		}

		if (thingToBeTranslated.length() > originPath.length()) {
			// there is still some part of the thing to be translated to be
			// considered
			// things are rebuilt by considering the remainder as relative to the
			// destination
			String translationRemainder = thingToBeTranslated
					.substring(originPath.length());
			return constructPath(destinationPath, destinationPathSeparator,
					translationRemainder);
		} else {
			// resulting translation is the destination path, since the origin
			// root is what was translated
			return destinationPath;
		}
	}

	/**
	 * Constructs a path that uses the pathSeparator and is corrected for
	 * missing and/or incorrect separators
	 * 
	 * @param directoryPart
	 * @param pathSeparator
	 * @param filePart
	 * @return
	 */
	public static String constructPath(String directoryPart,
			String pathSeparator, String filePart) {
		// Yields exactly one separator at the join: "/a" + "b" and "/a/" + "//b" both give "/a/b".
		// Only leading separators of filePart are removed.
		directoryPart = ensurePathEndsWithSeparator(directoryPart, pathSeparator);
		filePart = stripString(filePart, pathSeparator, false);
		return directoryPart + filePart;
	}

	/**
	 * Constructs a URI from a destination consisting of a user and host, a leaf
	 * name and any path parts are taken into account and separate the leaf name
	 * of the previous element and the leaf name of the thing
	 * 
	 * @param destination,
	 *            should be in the format smb://user@host/leaf
	 * @param file,
	 *            the <code>file</code> that will provide the locator suffix.
	 * @return the destination URI with the path of file appended to its path
	 * @throws URISyntaxException
	 */
	public static URI constructPath(URI destination, URI file)
			throws URISyntaxException {
		// concatenating the full host-path to the leaf-name to get the full
		// path
		String destinationPath = destination.getPath();
		destinationPath = stripString(destinationPath, "/", true);
		String filePath = file.getPath();
		filePath = stripString(filePath, "/", false);
		return new URI(destination.getScheme(), destination.getUserInfo(),
				destination.getHost(), destination.getPort(), destinationPath
						+ "/" + filePath, destination.getQuery(), destination
						.getFragment());
	}

	/**
	 * Provides an absolute path to a file under a destination.
	 * 
	 * @param destination
	 *            the destination as specified by the user
	 * @param fileName
	 *            the file within the source whose path is appended to the
	 *            destination
	 * @return
	 */
	public static URI createAbsolutePathUnderDestination(URI destination,
			URI fileName) {

		try {
			// Colons are removed from the file path before joining, e.g. /C:/x becomes /C/x.
			// Checked URI errors surface as RuntimeException.
			return constructPath(destination, stripOffendingCharsFromDestinationPath(fileName));
		} catch (Exception e) {
			throw new RuntimeException("Unable to reconstruct the URL for the new file "
					+ fileName, e);
		}
	}
	
	/**
	 * Strips characters that need to be stripped from the path of the destination.
	 * 
	 * For the moment, strips colons.
	 */
	public static URI stripOffendingCharsFromDestinationPath(URI destination) throws MalformedURLException,
			URISyntaxException {
		// Only scheme, host, port and the cleaned path are passed on, so user info, query and
		// fragment of the input are not carried over.
		String replacementPath = destination.getPath().replaceAll("[:]", "");
		return URIFactory.getFactory().constructURIForPath(destination.getScheme(), destination.getHost(), destination.getPort(),
				replacementPath);
	}

	private static String ensurePathEndsWithSeparator(String path,
			String pathSeparator) {
		if (!path.endsWith(pathSeparator)) {
			path = path + pathSeparator;
		}
		return path;
	}

	/**
	 * Takes a full path and removes any characters up to the provided baseDir
	 * parameter. The path is also stripped of any leading path separators.
	 * 
	 * @param fullPath
	 * @param baseDirectory
	 * @return
	 * @throws FileOrDirectoryException
	 */
	public static String getPathRelativeTo(Entry baseDirectory, String fullPath)
			throws FileOrDirectoryException {
		String baseDirPath = baseDirectory.getFullName();
		if(log.isDebugEnabled()){
			log.debug(MessageFormat.format(
					"Creating path relative to {0} from a fullPath of {1}",
					new Object[] { baseDirectory, fullPath }));
		}
		// The base path is then cut off by length and leading device separators stripped. Base
		// "/data" with "/data/a/b" gives "a/b". Equal paths give "".
		if (!StringUtilities.stringStartsWith(fullPath, baseDirPath)) {
			throw new FileOrDirectoryException(
					MessageFormat
							.format(
									"Unable to make path {0} relative to {1} since it does not reside anywhere within that path",
									new Object[] { fullPath, baseDirPath }));
		}
		String relativePath = stripString(fullPath.substring(baseDirPath
				.length()), baseDirectory.getDevice().getSeparator(), false);
		if(log.isDebugEnabled()){
			log.debug(MessageFormat.format("Relative path is: {0}",
					new Object[] { relativePath }));
		}
		return relativePath;
	}

	/**
	 * Strips unwantedPath from stringToStrip as long as stringToStrip starts
	 * (or, when atEnd is set, ends) with that path.
	 * 
	 * @param stringToStrip
	 * @param unwantedPath
	 *            a directory separator
	 * @param atEnd
	 *            strip from the end instead of the start
	 * @return stringToStrip without the repeated unwantedPath at that end
	 */
	public static String stripString(String stringToStrip,
			String unwantedPath, boolean atEnd) {
		// unwantedPath must be non-empty, otherwise the loops never end. Every repeat is removed,
		// e.g. "///a" stripped of "/" at the start gives "a".
		if (stringToStrip == null) {
			return null;
		}
		if (stringToStrip.equals("")) {
			return stringToStrip;
		}
		String stripped = stringToStrip;
		if (atEnd) {
			while (stripped.endsWith(unwantedPath)) {
				stripped = stripped.substring(0, stripped.length()
						- unwantedPath.length());
			}
		} else {
			while (stripped.startsWith(unwantedPath)) {
				stripped = stripped.substring(unwantedPath.length());
			}
		}
		return stripped;
	}

	/**
	 * Both synchronized statics share the class lock, so concurrent callers never interleave
	 * writes to the shared buffers. Each char is 97 + floor(random * 26), always in 'a'..'z'.
	 */
	private static synchronized String getSomeRandomChars(int ofLength) {
		randomCharGenerator.delete(0, randomCharGenerator.length());
		for (int i = 0; i < ofLength; i++) {
			randomCharGenerator.append((char) (Math.random() * 26 + 97));
		}
		return randomCharGenerator.toString();
	}

	/**
	 * Produces prefix + length random lowercase letters + ending, e.g. "da4_" + 8 letters + "_tmp"
	 * gives a 16-char name. The nested call to getSomeRandomChars re-enters the same class lock.
	 * toString copies out before the buffer is reused.
	 */
	private static synchronized String createTemporaryFilename(String prefix,
			int length, String ending) {
		tempFilename.delete(0, tempFilename.length());
		tempFilename.append(prefix).append(getSomeRandomChars(length)).append(
				ending);
		if(log.isDebugEnabled()){
			log.debug(MessageFormat.format("Creating temp filename {0}",
					new Object[] { tempFilename }));
		}
		return tempFilename.toString();
	}

	private static final Logger log = Logger.getLogger(JavaFileOperations.class);
	final private static StringBuffer randomCharGenerator = new StringBuffer();
	final private static StringBuffer tempFilename = new StringBuffer();

	/**
	 * Returns the directory portion a fullname.
	 * 
	 * For instance, calling getDirectoryName with '/test/info' will return
	 * '/test'. When the full name is the root on Unix systems, then that path
	 * string is returned. Calling with no remaining separator within the full
	 * path, an error is thrown.
	 * 
	 * @param fullPathName
	 * @param separator --
	 *            pass in the separator the device containing the fullPathName
	 * @return the directory portion of fullPathName
	 * @throws FileOpException
	 */
	public static String getDirectoryName(String fullPathName,
			String separator) throws FileOpException {
		// "/test/info" gives "/test", "/a/b/" gives "/a/b", and "/test" gives the separator itself
		// because its only separator is at index 0.
		int separatorPosition = fullPathName.lastIndexOf(separator);
		if (separatorPosition == -1) {
			throw new FileOpException(
					"Unable to get the directory-name portion of '"
							+ fullPathName
							+ "'. That string does not contain the expected separator '"
							+ separator + "'");
		}

		if (separatorPosition == 0) {
			return separator;
		}
		return fullPathName.substring(0, separatorPosition);
	}

	/**
	 * Returns the filename portion of fullPathName
	 * 
	 * @param fullPathName
	 * @return
	 */
	public static String getFileName(String fullPathName, String separator)
			throws FileOpException {
		String errorMsg = "Unable to get the filename portion of '"
				+ fullPathName + "'. ";
		if (fullPathName.endsWith(separator)) {
			throw new FileOpException(
					errorMsg
							+ "That string does not appear to have a filename portion (it ends with the current separator '"
							+ separator + "'");
		}

		int separatorPosition = fullPathName.lastIndexOf(separator);
		if (separatorPosition == -1) {
			throw new FileOpException(
					"Unable to get the file-name portion of '" + fullPathName
							+ "'. That string does not contain the expected separator '"
							+ separator + "'");
		}

		// Skips the full separator length, so multi-character separators work. "/test/info" gives
		// "info".
		return fullPathName.substring(separatorPosition + separator.length());
	}

	/**
	 * swap backslash characters for forward slashes
	 * 
	 * @param sourceFilename
	 * @return
	 */
	public static String convertBackslashToFowardSlash(String sourceFilename) {
		return sourceFilename.replace('\\', '/');
	}

	/**
	 * Checks whether path starts with fullName, ignoring case when the OS is
	 * not case sensitive
	 */
	public static boolean doesPathStartWith(String path, String fullName) {
		if (NativeLibraryFactory.isExistingOSCaseSensitive()) {
			return path.startsWith(fullName);
		} else {
			return path.toLowerCase().startsWith(fullName.toLowerCase());
		}
	}

	/**
	 * compares the two mount points, taking account of operating system
	 * 
	 * @param firstMountPoint
	 * @param secondMountPoint
	 * @return
	 */
	public static boolean areMountPointsEqual(String firstMountPoint,
			String secondMountPoint) {
		if (NativeLibraryFactory.isExistingOSCaseSensitive()) {
			return firstMountPoint.equals(secondMountPoint);
		} else {
			return firstMountPoint.equalsIgnoreCase(secondMountPoint);
		}
	}

	/**
	 * Finds the given command in the script.dir and returns the absolute path
	 * of the command.
	 *
	 * @param command
	 * @return
	 */
	public static String findCommand(String command) {
		/*
		 Locate the directory, traverse down, looking for and return the first
		 file with the command's name.
		 */
		String scriptDir = System.getProperty(Application.SCRIPT_DIR, Application.getInstance().getScriptDir());
		java.io.File current = new java.io.File(scriptDir);
		return findCommandIn(current, command);
	}

	private static String findCommandIn(java.io.File current, String command) {
		/*
		 if the current is null or if listing files does not work, the command is not here.
		 */
		if (current == null) {
			return null;
		}

		// null means current is not a readable directory.
		java.io.File[] files = current.listFiles();
		if (files == null) {
			return null;
		}

		// Depth-first: a subdirectory is searched fully before later entries. listFiles order is
		// not specified, so with duplicate names the match returned may vary.
		for (int index = 0; index < files.length; index++) {
			java.io.File file = files[index];
			if (file.isDirectory()) {
				String found = findCommandIn(file, command);
				if (found != null) {
					return found;
				}
			} else {
				if (file.getName().equals(command)) {
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Convenience method to find out if running on a Windows OS.
	 *
	 * @return True if the OS type is OS_WINDOWS, otherwise false.
	 */
	public static boolean isWindows() {
		return NativeLibraryFactory.getOSType() == NativeLibraryFactory.OS_WINDOWS;
	}


	/**
	 * Separate path components using the os specific separator char, or '/'
	 * when the string only contains forward slashes.
	 *
	 * @param sourceString
	 */
	public static void splitPath(Collection<String> destination, String sourceString) throws Exception {
		// Cleared even for null input, so null leaves destination empty.
		destination.clear();

		if (sourceString == null)
			return;

		String separator = java.io.File.separator;
		// "/" is chosen only when the string has slashes and no backslash. Otherwise the platform
		// separator is used, so a mixed string on Windows splits only on "\".
		if (sourceString.indexOf('/') != -1 && sourceString.indexOf('\\') == -1)
			separator = "/";

		int matchPosition = 0;
		int separatorLength = separator.length();

		String working = sourceString;
		while ((matchPosition = working.indexOf(separator)) != -1) {
			String substring = working.substring(0, matchPosition);
			working = working.substring(matchPosition + separatorLength);
			// Empty segments from repeated or leading separators are skipped: "/usr//local///bin/"
			// gives [usr, local, bin].
			if (substring.length() == 0) {
				continue;
			}
			destination.add(substring);
		}

		if (working.length() > 0) {
			destination.add(working);
		}
	}

	/**
	 * Returns an ordered collection of each part of the navigablePart.
	 * removes empty path elements that could be part of the path through repeat
	 * of the path separator. For instance, returns [usr, local, bin] from
	 * /usr//local///bin/ or /usr/local/bin or usr/local/bin.
	 *
	 * @param navigablePart
	 * @return a Collection of String parts. The String parts now only contain
	 * individual path elements.
	 * @throws Exception
	 */
	public static Collection<String> splitPath(String navigablePart)
			throws Exception {
		Collection<String> parts = new ArrayList<String>(8);
		splitPath(parts, navigablePart);
		return parts;
	}
}
