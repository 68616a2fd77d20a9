package tcdc.common.beans.device;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FileOrDirectoryException;

public interface Entry extends Serializable {

	/**
	 * AbstractFileOrDirectoryFileImpl returns getFullName(), which log messages rely on.
	 */
	String toString();

	/**
	 * @return full pathname of the entry
	 */
	String getFullName();

	/**
	 * @return full pathname without links resolved
	 */
	String getFullNameNoLink();

	/**
	 *
	 * @return name, not full pathname
	 */
	String getName();

	/**
	 * @param name new name for the file or directory, not including full path name
	 * @return the entry object with the new name
	 * @throws CommonException
	 */
	Entry rename( String name ) throws CommonException;

	/**
	 * Whether or not this entry exists.
	 * @return boolean
	 * @throws FileOpException
	 */
	boolean exists() throws FileOpException;

	boolean isFile();

	/**
	 * checkIsDirectory also accepts Java root directories for which this returns false.
	 */
	boolean isDirectory();

	/**
	 * AbstractFileOrDirectoryFileImpl builds this once and then returns the cached object.
	 */
	Attributes getAttributes() throws CommonException;

	Device getDevice();

	void deleteOnExit() throws CommonException;

	/**
	 * Removes the entry.
	 * @throws CommonException
	 */
	void remove() throws CommonException;

	/**
	 * @param ancestor
	 * 			The ancestor (directory)
	 * @return the relative path from a given ancestor
	 * @throws FileOrDirectoryException
	 */
	String getRelativePathFromEntry( Entry ancestor ) throws FileOrDirectoryException;

	/**
	 * @return The parent directory of this entry.
	 */
	Entry getParent();

	boolean getHasParent();

	DeviceDescriptor getDeviceDescriptor();

	URI toURI() throws UnknownHostException, MalformedURLException, URISyntaxException;

}
