package tcdc.common.beans.device;

import java.util.Collection;

import tcdc.common.exception.CommonException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;

/**
 * Entry that holds others; AbstractFileOrDirectoryFileImpl implements both this and File.
 */
public interface Directory extends Entry {

	/**
	 * AbstractFileOrDirectoryFileImpl excludes "." and ".." here.
	 */
	boolean isNormalDirectory();

	/**
	 *
	 * @return Collection all directory contents
	 * @throws CommonException
	 */
	Collection<FileOrDirectory> getDirectoryContents() throws CommonException;

	/**
	 *
	 * @param entryFilter
	 * 				The mechanism that will be used to filter the directory
	 * 	                    contents. Its filter method will be invoked.
	 * @return Collection the entries accepted by this filter
	 * @throws CommonException
	 */
	Collection<FileOrDirectory> getDirectoryContents(EntryFilter entryFilter) throws CommonException;

	/**
	 * recursiveRemove uses this to decide whether the emptied directory may be removed.
	 */
	boolean isEmpty() throws CommonException;

	/**
	 * Returns whether or not the file name exists in the directory
	 * or not.
	 *
	 * @param name
	 *            not including the full path to the directory or mount.
	 * @return boolean
	 * @throws FileOpException
	 */
	boolean exists( String name ) throws FileOpException;

	/**
	 * Removes the directory together with all of its contents.
	 * @throws CommonException
	 */
	void recursiveRemove() throws CommonException;

	/**
	 * Creates a file in the directory or throws CreateException if fails
	 * @param name
	 * 			  not including the full path to the directory or mount.
	 * @return File
	 * @throws CreateException if the file cannot be created.
	 */
	File createFileInDirectory(String name) throws CreateException;

	/**
	 * Creates a directory in a directory or throws CreateException if fails
	 * @param name
	 * 			  not including the full path to the directory or mount.
	 * @return Directory
	 * @throws CreateException if the directory cannot be created.
	 */
	Directory createDirectoryInDirectory( String name ) throws CreateException;

	/**
	 * @param name
	 * 			  not including the full path to the directory or mount.
	 */
	File findFileNamed( String name );

	/**
	 * Throws when the file is missing; moveTo relies on this to detect a failed copy.
	 */
	File getFileNamed( String name ) throws CommonException;

	/**
	 * @param name
	 * 			  not including the full path to the directory or mount.
	 */
	Directory findDirectoryNamed( String name );

	/**
	 * Gets directory, or throws if not found
	 * @param name
	 * 			  not including the full path to the directory or mount.
	 */
	Directory getDirectoryNamed( String name ) throws CommonException;
}
