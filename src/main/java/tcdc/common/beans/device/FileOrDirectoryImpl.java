package tcdc.common.beans.device;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CommonRuntimeException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.RemoveException;
import tcdc.common.exception.RenameException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.URIFactory;

/**
 * This class implements the file entry interface by using the java.io.
 * implementation
 *
 *
 * Since this class is implemented by wrapping the java.io.package, the java.io.
 * implementation is always local to *this* machine. So, if this class is
 * corresponding to an entry on the remote machine, then the File instance will
 * map to some directory on the local machine as well.
 *
 */
public abstract class FileOrDirectoryImpl extends AbstractFileOrDirectoryFileImpl implements JavaBasedFileOrDirectory {

	private static final long serialVersionUID = 1L;

	private Device device = null;

	/*
	 * This is the java.io.File instance that represents this entry.
	 */
	private java.io.File delegate = null;

	private static Logger log = Logger.getLogger(FileOrDirectoryImpl.class);

	protected static final String CREATE_FILE_IN_DIR_ERROR = "Unable to create new file {0} in directory {1}. {2}";

	/**
	 * The path is kept exactly as given and is not made absolute or canonical here. getFullName
	 * and getFullNameNoLink do that on every call.
	 */
	public FileOrDirectoryImpl(Device onDevice, String pathName) {
		this.device = onDevice;
		delegate = new java.io.File(pathName);
	}

	public Device getDevice() {
		return device;
	}

	public java.io.File getDelegate() {
		return delegate;
	}

	/**
	 * Uses the absolute path rather than the canonical one, so for a link the URI names the link
	 * itself and not its target.
	 */
	public URI toURI() throws UnknownHostException, MalformedURLException, URISyntaxException {
		return URIFactory.getFactory().constructURLForPathOnLocalhost(getFullNameNoLink());
	}

	/**
	 * equals and hashCode both depend on the delegate. After this call the instance no longer
	 * matches its old hash, so it cannot be found in a hash-based collection that already holds
	 * it.
	 */
	public void setDelegate(java.io.File newDelegate) {
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format(
					"I have been informed of a name change. From {0} to {1}", 
					getFullName(), newDelegate));
		}
		delegate = newDelegate;

		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format(
					"delegate has been refreshed with new name {0}", 
					newDelegate));
		}
	}

	/**
	 * Makes the file writable if it exists, ensures that the parent directory
	 * exists and opens an output stream that overwrites the file.
	 */
	final protected OutputStream getRawWriteStream() throws CommonException {
		try {
			// First, make file writable if possible.
			if (exists()) {
				makeWritable();
			}
		} catch (Throwable t) {
			throw new CommonException("Unable to make file " + getFullName()
					+ " writable", t);
		}

		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Create file output stream for {0}",
					this));
		}

		FileOutputStream os = null;

		try {
			// FileOutputStream does not create missing directories, so the parent must exist
			// first. Any failure here, including one from getParent, is wrapped as a
			// CommonException.
			getDevice().ensureDirectoryExists(getParent().getFullName());
		} catch (Throwable t) {
			throw new CommonException("Error occured while ensuring that the "
					+ "parent directory existed", t);
		}

		try {
			// An existing file is truncated to zero length at this point.
			os = new FileOutputStream(getDelegate());
		} catch (IOException ioe) {
			throw new CommonException(MessageFormat.format(
					"Unable to get output stream for {0}, {1}", this, ioe
							.toString()));
		}
		return os;
	}

	private void makeWritable() throws CommonException {
		Attributes attr = getAttributes();
		// Writability is changed only when the attributes report ATTR_WRITE for both reading and
		// writing, and the entry is currently not writable.
		if (exists() && attr.isReadCapabilitySupported(Attributes.ATTR_WRITE)
				&& attr.isWriteCapabilitySupported(Attributes.ATTR_WRITE)
				&& !attr.getIsWritable()) {
			if (log.isDebugEnabled()) {
				log.debug(MessageFormat.format(
					"Setting writable bit on attributes for file {0}", this));
			}

			getAttributes().setIsWritable(true);
		}
	}

	/**
	 * Get an input stream for reading this file, starting at the given point.
	 */
	public InputStream getReadStream(long fromPoint) throws CommonException {
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Create read stream for {0} from {1}", 
					this, 
					new Long(fromPoint)));
		}

		RandomAccessFile randomAccessFile = null;
		try {
			// Opened read-only. The returned stream shares this file descriptor, and so the seek
			// position.
			randomAccessFile = new RandomAccessFile(getDelegate(), "r");
			randomAccessFile.seek(fromPoint);

			return new FileInputStream(randomAccessFile.getFD());
		} catch (Exception e) {
			throw new CommonException("Unable to read file "
					+ getDelegate().getAbsolutePath(), e);
		}
	}

	/**
	 * Opens an output stream on a random access file that has been truncated
	 * to the given length and positioned at that length.
	 */
	public OutputStream getAppendStream(long length) throws CommonException {
		return createAppendStream("rw", true, length);
	}

	/**
	 * Opens an output stream positioned at the end of the file.
	 */
	public OutputStream getAppendStream() throws CommonException {
		return createAppendStream("rw", false, 0);
	}

	private OutputStream createAppendStream(String fileAccessMode,
			boolean truncate, long length) throws CommonException {
		if (exists()) {
			makeWritable();
		}

		if (log.isDebugEnabled()) {
			log.debug(MessageFormat
					.format("Create file append stream for {0}, "
							+ "truncate? {1}, length {2}", this, new Boolean(
							truncate), new Long(length)));
		}

		// Mode "rw" creates a missing file but not missing directories, so the parent is ensured
		// first. Failures here are not wrapped.
		getDevice().ensureDirectoryExists(getParent().getFullName());

		try {
			RandomAccessFile randomAccessFile = new RandomAccessFile(
					getDelegate(), fileAccessMode);

			try {
				if (truncate) {
					// setLength can shrink or grow the file. With a 100-byte file and length 40,
					// bytes 40 to 99 are dropped and writing resumes at 40. With length 150, the
					// contents of the added bytes are not defined.
					randomAccessFile.setLength(length);
					randomAccessFile.seek(length);
				} else {
					// Writing resumes at the current end. For a 100-byte file the first byte
					// written lands at offset 100.
					randomAccessFile.seek(randomAccessFile.length());
				}
			} catch (IOException e) {
				throw new CommonException(
						"Unable to see to the end of the file", e);
			}

			try {
				// The stream shares the descriptor, and so the seek position, of the
				// RandomAccessFile.
				return new FileOutputStream(randomAccessFile.getFD());
			} catch (IOException e) {
				throw new CommonException(
						"Unable to create the file output stream", e);
			}

		} catch (FileNotFoundException e) {
			throw new CommonException(
					"Unable to append to file file, it could not be found", e);
		}
	}

	public OutputStream getWriteStream() throws CommonException {
		return getRawWriteStream();
	}

	public InputStream getReadStream() throws CommonException {

		checkIsFile("getReadStream");

		FileInputStream is = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug(MessageFormat.format(
						"Create new file input stream for {0}", this));
			}

			is = new FileInputStream(getDelegate());
		} catch (IOException ioe) {
			throw new CommonException(MessageFormat.format(
					"Unable to get input stream for {0}, {1}", this, ioe
							.toString()));
		}
		return is;

	}

	@Override
	public long size() throws CommonException {
		// The value from super.size() is discarded. java.io.File.length() returns 0 for a file
		// that does not exist.
		super.size();
		return getDelegate().length();
	}

	public void remove() throws CommonException {
		// File.delete signals failure only by returning false, for example for a non-empty
		// directory.
		boolean success = getDelegate().delete();
		if (!success) {
			throw new RemoveException(MessageFormat.format(
					"Unable to remove entry {0}", 
					getDelegate().getAbsolutePath()));
		}
	}

	public boolean exists(String fileName) throws FileOpException {
		// The name is resolved against this entry's path, not the working directory.
		java.io.File test = new java.io.File(getDelegate(), fileName);

		return test.exists();
	}
	
	public File createFileInDirectory(String name) throws CreateException {
		createFileSanityCheck(name);

		// The parent is the canonical path, so when this directory is a link the new file is made
		// in the link's target.
		java.io.File newFile = new java.io.File(getFullName(), name);

		/*
		 * only truncate the file if need be
		 */
		if (newFile.exists() && !newFile.delete()) {
			throw new CreateException(MessageFormat
					.format(CREATE_FILE_IN_DIR_ERROR, name, getFullName(),
							"cannot delete() file to truncate it"));
		}

		createFileDoCreate(newFile);
		
		// obtain the implementation for the new file through the factory
		try {
			return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(newFile.getAbsolutePath());
		} catch(FactoryException fe) {
			throw new CreateException(MessageFormat.format("Unable to get the implementation for {0}", newFile.getAbsolutePath()),
					fe);
		}
	}
	
	protected void createFileDoCreate(java.io.File realFile)
			throws CreateException {
		
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Creating file {0} within directory {1}", 
				realFile.getName(), this));
		}
		try {
			// createNewFile returns false when the file already exists, for example if it
			// reappeared after the delete above.
			if (!realFile.createNewFile()) {
				throw new CreateException(MessageFormat.format(
						"Unable to create file {0} in directory {1}",
						realFile.getAbsolutePath(), this));
			}
			if (!realFile.exists()) {
				throw new CreateException(MessageFormat.format(
						"Error creating file {0}. The create appeared to "
								+ "succeed, but the file does not exist",
						realFile.getAbsolutePath()));
			}
		} catch (IOException ioe) {
			throw new CreateException(MessageFormat.format(
					"Unable to create file {0} in directory {1}",
					realFile.getAbsolutePath(), this), ioe);
		}
	}

	public Directory createDirectoryInDirectory(String name)
			throws CreateException {

		try {
			// The directory check applies only when this entry exists. Otherwise mkdirs below
			// creates this entry as well.
			if (exists()) {
				checkIsDirectory("createDirectoryInDirectory");
			}
		} catch (FileOpException e) {
			throw new CreateException(
					"Error checking to see  if directory already exists", e);
		}

		java.io.File newFile = new java.io.File(getDelegate(), name);

		// Any existing entry with this name is returned as it stands, without testing whether it
		// is a directory.
		if (newFile.exists()) {
			// the directory already exists, so just return its implementation
			try {
				return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(
						newFile.getAbsolutePath());
			} catch (FactoryException fe) {
				throw new CreateException(MessageFormat.format(
						"Unable to create directory {0} in directory {1}",
						name, this), fe);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format(
					"Creating directory {0} in directory {1}", name, this));
		}

		// mkdirs also creates missing ancestors, so a name containing separators yields nested
		// directories.
		boolean success = newFile.mkdirs();
		if (!success) {
			throw new CreateException(MessageFormat.format(
					"Unable to create directory {0} within {1}", name, this));
		}

		try {
			return FactoryFactory.getDeviceFactory()
					.getFileOrDirectoryFor(newFile.getAbsolutePath());
		} catch (FactoryException fe) {
			throw new CreateException(MessageFormat.format(
					"Unable to create directory {0} in directory {1}", name,
					this), fe);
		}
	}

	/**
	 * The new name is placed in the same parent directory. This requires the delegate to have a
	 * parent path.
	 */
	public Entry rename(String newName) throws CommonException {
		// 1. construct the new file name
		String newFileName = getDelegate().getParentFile().getAbsolutePath()
				+ java.io.File.separator + newName;

		// 2. construct new java.io.File object using newFileName
		java.io.File file = new java.io.File(newFileName);

		// 3. rename this file folder
		if (getDelegate().renameTo(file)) {
			// The same instance now refers to the new path. See setDelegate for the effect on
			// equals and hashCode.
			setDelegate(file);
		} else {

			throw new RenameException(MessageFormat.format(
					"Unable to rename {0} to {1}", getName(), newName));
		}

		return this;
	}

	public boolean exists() throws FileOpException {
		// have a link, so bypass checking the file's delegate
		try {
			// A link counts as existing even if its target is missing. If reading the link info
			// fails, the check falls back to the delegate.
			if (getAttributes().getLinkInfo().isLink()) {
				return true;
			}
		} catch (CommonException e) {
			// ignore link error
		}

		return getDelegate().exists();
	}

	public void deleteOnExit() throws CommonException {
		getDelegate().deleteOnExit();
	}

	/**
	 * Finds the child entry contained within this object.
	 * 
	 * An absolute name is accepted only if it lies below this entry's path.
	 * A relative name must not contain a separator. Returns null if no
	 * matching entry exists.
	 */
	protected java.io.File findEntryNamed(String name) {
		// check absoluteness of name
		java.io.File nameFile = new java.io.File(name);
		if (nameFile.isAbsolute()) {
			// An absolute name is accepted only if, with "." and ".." segments resolved, its path
			// starts with all the segments of this entry's absolute path and the name exists.
			if (nameFile.toPath().normalize().startsWith(
					getDelegate().getAbsoluteFile().toPath().normalize())
					&& nameFile.exists()) {
				return nameFile;
			}
			return null;
		}

		// ensure that name is not a complex name (we do not allow for complex
		// names)
		if (nameFile.toString().indexOf(java.io.File.separator) != -1) {
			return null;
		}

		java.io.File test = new java.io.File(getDelegate(), name);
		if (!test.exists()) {
			return null;
		}
		return test;

	}

	protected Collection<FileOrDirectory> createDirectoryContentsCollection(
			String whichDir) throws CommonException {
		return createDirectoryContentsCollection(whichDir, EntryFilter.ALL);
	}

	protected Collection<FileOrDirectory> createDirectoryContentsCollection(
			String whichDir, final EntryFilter filter) throws CommonException {
		checkIsDirectory("createDirectoryContentsCollection", whichDir);

		// The filter receives each child's name and whether it is a directory. Working this out
		// costs one extra filesystem query per child.
		java.io.File[] allFiles = new java.io.File(whichDir).listFiles(new FilenameFilter() {

			public boolean accept(java.io.File dir, String name) {
				return filter.filter(name, new java.io.File(dir, name).isDirectory());
			}
		});
		// listFiles returns null when whichDir is not a directory or cannot be read. That case
		// yields an empty collection.
		if (allFiles == null) {
			return new ArrayList<FileOrDirectory>();
		}

		List<FileOrDirectory> coll = new ArrayList<FileOrDirectory>(
				allFiles.length);

		for (int i = 0; i < allFiles.length; i++) {
			String absolutePath = allFiles[i].getAbsolutePath();
			// The factory decides which implementation is returned for each child.
			FileOrDirectory impl = FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(
				absolutePath);
			coll.add(impl);
		}

		return coll;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see tcdc.common.beans.device.FileOrDirectory#getName()
	 */
	public String getName() {
		return getDelegate().getName();
	}

	public String getFullName() {
		try {
			// The canonical path resolves links and ".." segments. Its checked IOException is
			// rethrown unchecked, so callers see a RuntimeException.
			return getDelegate().getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(
					"Unable to get the full path using canonical method", e);
		}
	}
	
	public String getFullNameNoLink() {
		// The absolute path leaves links and ".." unresolved.
		return getDelegate().getAbsolutePath();
	}

	public boolean isFile() {
		return getDelegate().isFile();
	}

	public boolean isDirectory() {
		return getDelegate().isDirectory();
	}

	public void setFileAttributes(Attributes other) throws CommonException {
		getAttributes().setTo(other);
	}

	/*
	 * returns a File object.
	 */
	public File findFileNamed(String name) {
		java.io.File entry = findEntryNamed(name);
		// Returns null when the entry is missing or is a directory. Factory errors are rethrown
		// unchecked.
		if (entry != null && !entry.isDirectory()) {
			try {
				return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(
						entry.getAbsolutePath());
			} catch (FactoryException fe) {
				throw new CommonRuntimeException(fe.getMessage());
			}
		}

		return null;
	}

	public File getFileNamed(String name) throws CommonException {
		java.io.File file = findEntryNamed(name);
		// Unlike findFileNamed, a missing name or a directory is reported by throwing.
		if (file == null || file.isDirectory()) {
			throw new CommonException("unable to find file " + name
					+ " within directory " + delegate.getName());
		}
		return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(
				file.getAbsolutePath());
	}

	public Directory getDirectoryNamed(String name) throws CommonException {
		java.io.File entry = findEntryNamed(name);
		// Anything that exists and is not a regular file is accepted as a directory.
		if (entry == null || entry.isFile()) {
			throw new CommonException("unable to find directory file " + name
					+ " within directory " + this);
		}
		return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(
				entry.getAbsolutePath());
	}

	public Directory findDirectoryNamed(String name) {

		// An empty name means this directory itself.
		if (name != null && name.equals("")) {
			return this;
		}

		java.io.File entry = findEntryNamed(name);
		if (entry != null && !entry.isFile()) {
			try {
				return FactoryFactory.getDeviceFactory()
						.getFileOrDirectoryFor(entry.getAbsolutePath());
			} catch (FactoryException fe) {
				throw new CommonRuntimeException(fe.getMessage());
			}
		}

		return null;
	}

	public Collection<FileOrDirectory> getDirectoryContents()
			throws CommonException {
		return getDirectoryContents(EntryFilter.ALL);
	}

	public Collection<FileOrDirectory> getDirectoryContents(EntryFilter filter)
			throws CommonException {
		// The listing uses the canonical path, so the children of a linked directory carry the
		// target's paths.
		return createDirectoryContentsCollection(getFullName(), filter);
	}

	public boolean isEmpty() throws CommonException {
		if (isFile()) {
			// A file is empty when its length is zero.
			return size() == 0;
		}

		java.io.File[] fileList = getDelegate().listFiles();

		// A listing that cannot be read is reported as empty.
		boolean isEmpty = (fileList == null) ? true : (fileList.length == 0);

		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format(
					"isEmpty() sees {0} items, so is it empty? {1}", 
					new Integer((fileList != null) ? fileList.length : 0),
					new Boolean(isEmpty)));
		}

		return isEmpty;
	}

	public Entry getParent() {
		try {
			// There is no parent for a root or for a bare relative name such as "x". Both give
			// null here and false from getHasParent.
			if (getDelegate().getParent() == null) {
				return null;
			}
			return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(
					getDelegate().getParent());
		} catch (FactoryException fe) {
			throw new CommonRuntimeException(fe.getMessage(), fe);
		}
	}

	public boolean getHasParent() {
		return (getDelegate().getParent() != null);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Equality needs the superclass to agree, plus the same device and the same delegate.
		// java.io.File compares abstract paths, so "a/../b" and "b" differ.
		if (!(o instanceof FileOrDirectoryImpl))
			return false;
		if (!super.equals(o))
			return false;

		final FileOrDirectoryImpl fileOrDirectory = (FileOrDirectoryImpl) o;

		if (delegate != null ? !delegate.equals(fileOrDirectory.delegate)
				: fileOrDirectory.delegate != null)
			return false;
		if (device != null ? !device.equals(fileOrDirectory.device)
				: fileOrDirectory.device != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal objects give equal hashes.
		int result = super.hashCode();
		result = 29 * result + (device != null ? device.hashCode() : 0);
		result = 29 * result
				+ (delegate != null ? delegate.hashCode() : 0);
		return result;
	}

	/*
	 * Get the descriptor of the device that this file or directory lives on.
	 */
	public DeviceDescriptor getDeviceDescriptor() {
		return getDevice().getDescriptor();
	}
}
