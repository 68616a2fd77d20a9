/*
 * Exposes an SMB share, described by a CIFSDescriptor, as a device. Paths are joined onto the
 * share's root SmbFile by the descriptor and turned into entries by a CIFSFileOrDirectoryFactory.
 * The root and the factory are created lazily in synchronized getters. Being transient, they are
 * rebuilt on first use after deserialization. Lookups check existence first and report any failure
 * as FindException, while starting and finishing with the device do nothing.
 */
package tcdc.common.beans.device.network;

import jcifs.Config;
import jcifs.smb.SmbFile;

import tcdc.common.beans.descriptor.CIFSDescriptor;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.device.AbstractDevice;
import tcdc.common.beans.device.DeviceFeedback;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.FileOrDirectoryFactory;

public class CIFSDevice extends AbstractDevice {
	private static final long serialVersionUID = 1L;
	private transient SmbFile root;
	private final CIFSDescriptor descriptor;
	private transient CIFSFileOrDirectoryFactory factory;

	public CIFSDevice(final CIFSDescriptor descriptor) {
		this.descriptor = descriptor;
		// Registers the jcifs handler for smb: URLs so SmbFile URLs can be built; this runs on
		// every construction.
		Config.registerSmbURLHandler();
	}

	public Directory getRoot() throws FileOpException {
		// Returns a new wrapper on each call, all sharing the cached root SmbFile.
		return new CIFSFileOrDirectory(this, getSMBRoot());
	}

	public synchronized SmbFile getSMBRoot() {
		if (this.root == null) {
			this.root = getCIFSDescriptor().getRootSmbFile();
		}
		return this.root;
	}

	public String getSeparator() {
		return "/";
	}

	public DeviceDescriptor getDescriptor() {
		return this.descriptor;
	}

	public CIFSDescriptor getCIFSDescriptor() {
		return this.descriptor;
	}

	public File getFileNamedByPath(String filename) throws FindException {
		// Resolves the name relative to the share root, so "docs/a.txt" names that entry under the
		// root, then looks it up through getObjectAtPath.
		return getObjectAtPath(getCIFSDescriptor().join(getSMBRoot(), filename));
	}

	@Override
	public Directory ensureDirectoryExists(String directory)
			throws CreateException {
		// Turns the relative directory into the full canonical SMB path before the superclass
		// creates any missing levels.
		return super.ensureDirectoryExists(getCIFSDescriptor().join(getSMBRoot(), directory).getCanonicalPath());
	}

	public Directory getDirectoryNamedByPath(String path) throws FindException {
		return getObjectAtPath(getCIFSDescriptor().join(getSMBRoot(), path));
	}

	/**
	 * The outer handler also catches both the inner "does not exist" FindException and any error
	 * from exists(). Callers therefore always get the "Unable to instantiate" FindException, with
	 * the actual reason in its cause chain.
	 */
	private FileOrDirectory getObjectAtPath(final SmbFile smbFile)
			throws FindException {
		try {
			// Check existence
			try {
				if (!smbFile.exists()) {
					throw new FindException(smbFile + " does not exist");
				}
			} catch (final Exception ex) {
				throw new FindException(smbFile + " does not exist", ex);
			}
			return getFactory().instantiate(smbFile);
		} catch (final Exception e) {
			throw new FindException("Unable to instantiate smbfile object", e);
		}
	}

	private synchronized CIFSFileOrDirectoryFactory getFactory() {
		if (this.factory == null) {
			this.factory = new CIFSFileOrDirectoryFactory(this);
		}
		return this.factory;
	}

	public boolean getDoesPathExist(String path) throws FileOpException {
		try {
			// The factory turns the path into its directory form before the join. If that step
			// throws, the message shows the path as passed in.
			path = getFactory().ensureRepresentsDir(path);
			return getCIFSDescriptor().join(getSMBRoot(), path).exists();
		} catch (final Exception e) {
			throw new FileOpException("Unable to see if path " + path +
					" exists", e);
		}
	}

	public void finishedWithDevice(final boolean force,
			final DeviceFeedback feedback) throws CommonException {
		// NOOP
	}

	public void startingWithDevice() throws CommonException {
		// NOOP
	}

	public Directory getTemporaryDirectory() throws FactoryException {
		// This is a local directory from java.io.tmpdir, resolved by the global device factory,
		// not a folder on the share.
		final String tmpDir = System.getProperty("java.io.tmpdir");
		return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(
				tmpDir);
	}

	public FileOrDirectoryFactory getFileOrDirectoryFactory() {
		return getFactory();
	}

	public CIFSFileOrDirectoryFactory getCIFSFileOrDirectoryFactory() {
		// The cast holds because getFileOrDirectoryFactory returns the object from getFactory.
		return (CIFSFileOrDirectoryFactory) getFileOrDirectoryFactory();
	}
}
