package tcdc.common.beans.device;

import java.io.Serializable;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FileOrDirectoryFactory;

/**
 * Serializable, so state that cannot be serialized should be transient, as AbstractDevice's list
 * pool is.
 */
public interface Device extends Serializable {

	/**
	 * May cause a performance hit as the root directory will be instantiated.
	 * @return Directory
	 * @throws FileOpException
	 */
	Directory getRoot() throws FileOpException;

	String getSeparator();

	public DeviceDescriptor getDescriptor();

	/**
	 * Gets the file with name <var>fullPathName</var>.
	 *
	 * @param fullPathName
	 *            The file of interest.
	 * @return File
	 * @throws FindException
	 *             if the file could not be found.
	 */
	File getFileNamedByPath(String fullPathName) throws FindException;

	/**
	 * In AbstractDevice this returns the existing directory or creates it and any missing parents.
	 * A null or empty path throws CreateException.
	 */
	Directory ensureDirectoryExists(String fullPathName) throws CreateException;

	Directory getDirectoryNamedByPath(String fullPathName) throws FindException;

	/**
	 * @param fullPath  The path of interest.
	 * @return boolean Whether or not file or directory exists on the device.
	 * @throws FileOpException
	 * @see Directory#exists(String)
	 */
	boolean getDoesPathExist(String fullPath) throws FileOpException;

	/**
	 * Notifies the device that the task has finished using it.
	 *
	 * @param operationCompletedOK true if the device was used without errors
	 * 			or false otherwise
	 * @param feedback the feedback callback
	 * @throws CommonException
	 */
	void finishedWithDevice( boolean operationCompletedOK, DeviceFeedback feedback )
		throws CommonException;

	/**
	 * Paired with finishedWithDevice(); DeviceImpl implements both as no-ops.
	 */
	void startingWithDevice() throws CommonException;

	/**
	 * DeviceImpl falls back to java.io.tmpdir when the configured name cannot be resolved.
	 */
	Directory getTemporaryDirectory() throws FactoryException;

	FileOrDirectoryFactory getFileOrDirectoryFactory();
}
