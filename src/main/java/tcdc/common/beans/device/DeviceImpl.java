/*
 * Device on the local filesystem, configured by a MountableDeviceDescriptor whose mount point
 * becomes the root directory. The root is built lazily through the subclass's
 * FileOrDirectoryFactory and then kept. Path lookups test the path with java.io.File first and
 * then ask the global device factory for the entry object. Equality and hash code depend only on
 * the descriptor, and the lifecycle hooks do nothing by default.
 */
package tcdc.common.beans.device;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.FileOrDirectoryFactory;
import tcdc.common.factory.InformationProviderFactory;

public abstract class DeviceImpl
    extends AbstractDevice {
	private static final long serialVersionUID = 1L;
	/**
	 * Subclasses are left to create this; it is transient, so it is not carried through
	 * serialization.
	 */
	protected transient FileOrDirectoryFactory fileOrDirectoryFactory;
	/**
	 * Null until getRoot first runs; hasRootImpl reports whether it has been built.
	 */
	private Directory rootImpl;

	private MountableDeviceDescriptor deviceDescriptor;

	protected DeviceImpl( final MountableDeviceDescriptor descriptor ) {
		deviceDescriptor = descriptor;
	}

	@Override
	public Directory getRoot() {
		// Locking on this device means concurrent first calls build the root only once.
		synchronized (this) {
			if ( rootImpl == null ) {
				try {
					rootImpl =
					    getFileOrDirectoryFactory().instantiate(deviceDescriptor.getMountPoint());
					if ( log.isDebugEnabled() ) {
						log.debug(MessageFormat.format("Instantiated object for root {0}, type {1}", rootImpl, rootImpl.getClass().getName()));
					}
				} catch (final FactoryException fe) {
					// FactoryException is rethrown unchecked, because this override declares no
					// checked exception.
					throw new RuntimeException(fe.getMessage(), fe);
				}
			}
		}
		return rootImpl;
	}

	/**
	 * Returns the local separator.
	 *
	 * @return String
	 */
	@Override
	public String getSeparator() {
		// Separator of the JVM's host filesystem, used when AbstractDevice trims paths.
		return java.io.File.separator;
	}

	public DeviceDescriptor getDescriptor() {
		return deviceDescriptor;
	}

	/**
	 * @param fullPathName
	 * @return File
	 * @throws FindException
	 *             if the file is a directory, or doesn't exist.
	 */
	@Override
	public File getFileNamedByPath( final String fullPathName )
	    throws FindException {
		// Existence and type are tested on the local filesystem before the factory is asked, and a
		// directory path is rejected.
		final java.io.File theFile = new java.io.File(fullPathName);
		if ( !theFile.exists() ) {
			throw new FindException(
			    MessageFormat.format("Unable to get file with name {0}, it does not exist", theFile.getAbsolutePath()) );
		} else if ( theFile.isDirectory() ) {
			throw new FindException(
			    MessageFormat.format("Unable to get file with name {0}, it points to a directory", fullPathName) );
		}
		try {
			return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(fullPathName);
		} catch (final FactoryException fe) {
			throw new FindException("Unable to find file " + fullPathName, fe);
		}
	}

	/**
	 * Gets directory with name <var>fullPathName</var>
	 *
	 * @param fullPathName
	 *            The directory of interest.
	 * @return Directory
	 * @throws FindException
	 *             If the path is null, does not exist or points to a file.
	 */
	@Override
	public Directory getDirectoryNamedByPath( final String fullPathName ) throws FindException {
		// Checked first, because constructing a java.io.File from null throws
		// NullPointerException.
		if ( fullPathName == null ) {
			throw new FindException("Cant perform getDirectoryNamedByPath(), argument is null");
		}
		final java.io.File theFile = new java.io.File(fullPathName);
		if ( !theFile.exists() ) {
			throw new FindException(
			    MessageFormat.format("Unable to find directory with name {0}, the directory does not exist", fullPathName) );
		} else if ( theFile.isFile() ) {
			throw new FindException(
			    MessageFormat.format("Unable to find directory with name {0}, the path specified points to a file", fullPathName) );
		}
		try {
			return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(fullPathName);
		} catch (final FactoryException fe) {
			throw new FindException("Unable to get directory " + fullPathName, fe);
		}
	}

	/**
	 * Returns whether file or directory exists on the device
	 * @param fullPath  The path of interest.
	 */
	@Override
	public boolean getDoesPathExist(final String fullPath) {
		// Checks the local filesystem only; fullPath is not resolved against the device root.
		final java.io.File testFile = new java.io.File(fullPath);
		return testFile.exists();
	}

	@Override
	public String toString() {
		// Builds the root if it does not exist yet.
		return getRoot().getFullName();
	}

	@Override
	public void finishedWithDevice( final boolean operationCompletedOK,
			final DeviceFeedback feedback ) throws CommonException {
		// nothing to do by default
	}

	@Override
	public void startingWithDevice() throws CommonException {
		// nothing to do by default
	}

	public Directory getTemporaryDirectory() throws FactoryException {
		try {
			return FactoryFactory.getDeviceFactory()
			    .getFileOrDirectoryFor(InformationProviderFactory.getInstance().
			                           getFactoryInformationProvider().
			                           getTemporaryDirectoryName());
		} catch (final FactoryException fe) {
			// When the information provider lookup fails, the JVM temporary directory is used
			// instead; a failure in that fallback goes to the caller.
			log.error("Error getting temp dir from information provider, using java.io.tmpdir instead", fe);
			return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(System.getProperty("java.io.tmpdir"));
		}
	}

	// equals(), hashCode()
	@Override
	public boolean equals( final Object o ) {
		if ( this == o ) {
			return true;
		}
		if ( !( o instanceof DeviceImpl ) ) {
			return false;
		}
		final DeviceImpl device = (DeviceImpl) o;
		// Two devices are equal when both descriptors are null or the descriptors are equal; the
		// root and the factory are ignored.
		if ( deviceDescriptor != null ? !deviceDescriptor.equals(device.deviceDescriptor) : device.deviceDescriptor != null ) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return ( deviceDescriptor != null ? deviceDescriptor.hashCode() : 0 );
	}

	static final Logger log = Logger.getLogger(DeviceImpl.class);

	/**
	 * Lets callers test for a built root without setting off the instantiation that getRoot would
	 * do.
	 */
	public boolean hasRootImpl() {
		return rootImpl != null;
	}
}
