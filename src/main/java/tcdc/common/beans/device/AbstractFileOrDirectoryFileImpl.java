/*
 * Shared base for entries that can act as a file or a directory, built only from the abstract
 * Entry, File and Directory methods a subclass supplies. Copying opens the source read stream and
 * a newly created destination file, moves the bytes through a pooled StreamCopier, then applies
 * this entry's attributes. Moving is a copy followed by removal of the source. Directory removal
 * walks depth-first through protected hooks that subclasses can override. File-only and
 * directory-only operations begin with checkIsFile or checkIsDirectory.
 */
package tcdc.common.beans.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import org.apache.log4j.Logger;

import tcdc.common.beans.StreamCopier;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.local.MountableDevice;
import tcdc.common.beans.pool.NotInPoolException;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CopyException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOrDirectoryException;
import tcdc.common.exception.NotADirectoryRuntimeException;
import tcdc.common.exception.NotAFileRuntimeException;
import tcdc.common.exception.RemoveException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.util.DeviceUtils;

public abstract class AbstractFileOrDirectoryFileImpl implements FileOrDirectory {
	private static final long serialVersionUID = 1L;
	/**
	 * Filled by getAttributes on first use; null means the attributes have not been fetched yet.
	 */
	protected Attributes attributes = null;
	private static Logger log = Logger.getLogger(AbstractFileOrDirectoryFileImpl.class);

	@Override
	public boolean equals( final Object o ) {
		if ( this == o ) {
			return true;
		}
		if ( !( o instanceof AbstractFileOrDirectoryFileImpl ) ) {
			return false;
		}
		// Entries are equal when they name the same path on the same device.
		final AbstractFileOrDirectoryFileImpl other = (AbstractFileOrDirectoryFileImpl) o;
		return Objects.equals( getDevice(), other.getDevice() )
		    && Objects.equals( getFullNameNoLink(), other.getFullNameNoLink() );
	}

	@Override
	public int hashCode() {
		// Built from the path that equals compares, so equal entries give equal hashes.
		return Objects.hashCode( getFullNameNoLink() );
	}

	/* (non-Javadoc)
	 * @see tcdc.common.beans.device.File#moveTo(tcdc.common.beans.device.Directory)
	 */
	@Override
	public File moveTo( final Directory dir ) throws CommonException {
		// Keeps the current name, so only the directory changes.
		return moveTo( dir, getName() );
	}

	/* (non-Javadoc)
	 * @see tcdc.common.beans.device.File#moveTo(tcdc.common.beans.device.Directory, java.lang.String)
	 */
	@Override
	public File moveTo( final Directory dir, final String withName ) throws CommonException, RemoveException {
		checkIsFile( "moveTo" );
		if ( log.isInfoEnabled() ) {
			log.info( MessageFormat.format( "Move file {0} to {1} with name {2}", this, dir, withName) );
		}
		final Entry parent = getParent();
		if ( parent == null ) {
			throw new CommonException( "Unable to move file " + getFullName() + ", the parent object is null" );
		}
		// Without this early return, the source removal below would delete the very file being
		// moved onto itself.
		if ( parent.getFullName().equals(dir.getFullName())
		    && getDevice().equals(dir.getDevice())
		    && getName().equals(withName) ) {
			log.warn( "Move cancelled. " +
			    "Attempt made to move " + getFullName() +
			    " to dir=" + dir.getFullName() + " with name=" + withName );
			return this; // moved to exactly the current spot
		}
		File newFile;
		// The copy is made first, so the source is removed only once a copy exists.
		copyTo( dir, withName );
		try {
			// The destination is looked up again by name rather than taken from copyTo's return
			// value; if the lookup fails, a RemoveException is thrown and the source stays in
			// place.
			newFile = dir.getFileNamed(withName);
			if ( log.isDebugEnabled() ) {
				log.debug( MessageFormat.format("Found destination file {0} (good!)", newFile) );
			}
		} catch (final CommonException de) {
			throw new RemoveException( MessageFormat.format("Cannot move file, destination file {0} at {1} does not exist. {2}", withName, dir, de.toString()) );
		}
		try {
			if ( log.isDebugEnabled() ) {
				log.debug( MessageFormat.format( "Removing file {0} (moveTo())", this) );
			}
			remove();
			return newFile;
		} catch (final CommonException de) {
			// source could not be removed, so drop the copy again
			newFile.remove();
			throw de;
		}
	}

	/* (non-Javadoc)
	 * @see tcdc.common.beans.device.File#copyTo(tcdc.common.beans.device.Directory)
	 */
	@Override
	public File copyTo( final Directory dir ) throws CommonException {
		// Keeps the current name.
		return copyTo( dir, getName() );
	}

	/* (non-Javadoc)
	 * @see tcdc.common.beans.device.File#copyTo(tcdc.common.beans.device.Directory, java.lang.String)
	 */
	@Override
	public File copyTo( final Directory dir, final String withName ) throws CommonException {
		checkIsFile("copyTo");
		if ( log.isDebugEnabled() ) {
			log.debug(
			    MessageFormat.format("Copy file {0} to {1} with name {2}", this, dir, withName) );
		}
		// A missing source fails before anything is created at the destination.
		if (!exists()) {
			throw new CopyException(
			    MessageFormat.format("Cannot copy file {1} to {0}, it does not exist", dir, this) );
		}
		// Same directory, device and name means the copy is this file; creating the destination
		// would empty the only copy. The paths as stored are compared, as a staged CD copies an
		// entry to another folder that shows under the same name.
		final Entry parent = getParent();
		if ( parent != null && parent.getFullNameNoLink().equals(dir.getFullNameNoLink())
		    && getDevice().equals(dir.getDevice())
		    && getName().equals(withName) ) {
			return this;
		}
		// When the destination is on a MountableDevice with less free space than this file's size,
		// the device is told through deviceOutOfSpace before the destination file is created.
		if ( dir.getDevice() instanceof MountableDevice &&
				 size() >
		    	((MountableDevice) dir.getDevice()).getFreeSpace() ) {
			((MountableDevice)dir.getDevice()).deviceOutOfSpace();
		}
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Creating file {0} in directory {1}",
					withName, dir));
		}
		// The created file may carry a name other than the one requested; it is renamed to
		// withName at the end.
		File destFile = dir.createFileInDirectory(withName);
		// Each stream is closed in its own try below, so a failure while copying or closing one
		// does not skip closing the other. A failure to open the destination, to copy the data or
		// to flush and close the destination is thrown once both streams are closed.
		final InputStream reader = getReadStream();
		OutputStream writer = null;
		Throwable failure = null;
		try {
			writer = destFile.getWriteStream();
			copyStreamToStream( reader, writer );
		} catch (Throwable t) {
			log.error("Error copying data", t);
			failure = t;
		}
		try {
			reader.close();
		} catch (Throwable t) {
			// A failure to close the read stream is only logged and never fails the copy.
			log.error("Error closing read stream", t);
		}
		try {
			if ( writer != null ) {
				writer.flush();
				writer.close();
			}
		} catch (Throwable t) {
			log.error("Error closing write stream", t);
			// An earlier open or copy failure takes precedence over a flush or close failure as
			// the reported cause.
			if ( failure == null ) {
				failure = t;
			}
		}
		if ( failure != null ) {
			throw new CopyException(
			    MessageFormat.format("Unable to copy file {0} to {1}", this, destFile), failure );
		}

		if ( log.isDebugEnabled() ) {
			log.debug( MessageFormat.format("Setting file attributes for {0} from file {1}", destFile, this) );
		}
		// Reached only after the data copy succeeded; getAttributes may build and cache this
		// entry's attributes at this point.
		destFile.setFileAttributes( getAttributes() );
		// Renames the file when it came back under another name, so the returned File carries
		// withName.
		if ( !destFile.getName().equals( withName ) ) {
			destFile = (File) destFile.rename( withName );
		}
		return destFile;
	}

	/* (non-Javadoc)
	 * @see tcdc.common.beans.device.File#size()
	 */
	@Override
	public long size() throws CommonException {
		checkIsFile( "size" );
		if (!exists()) {
			throw new CommonException(
			    MessageFormat.format("Unable to get size of file {0}, it does not exist", this) );
		}
		return 0;
	}

	protected void copyStreamToStream( final InputStream reader, final OutputStream writer )
	    throws FactoryException, IOException, NotInPoolException {
		// The copier comes from the device factory's pool and goes back in the finally, even when
		// the copy throws.
		final StreamCopier copier = FactoryFactory.getDeviceFactory().getStreamCopier(reader, writer);
		try {
			copier.copyStreamToStream();
		} finally {
			// return the copier to the pool of unused copiers
			FactoryFactory.getDeviceFactory().returnCopierToPool(copier);
		}
	}

	/* (non-Javadoc)
	 * @see tcdc.common.beans.device.Directory#recursiveRemove()
	 */
	@Override
	public void recursiveRemove() throws CommonException {
		checkIsDirectory( "recursiveRemove" );
		// A directory that does not exist is left alone without error.
		if (exists()) {
			doRecursiveRemove(this);
		}
	}

	/**
	 * For a directory d holding file f and subdirectory s with file g, g and then s are removed, f
	 * is removed in its turn of the listing, and d is removed last.
	 */
	protected void doRecursiveRemove( final Directory dir ) throws CommonException {
		final Collection allFiles = dir.getDirectoryContents();

		final Iterator iter = allFiles.iterator();
		if (log.isDebugEnabled()) {
			log.debug(MessageFormat.format("Removing directory {0}", dir));
		}
		while (iter.hasNext()) {
			final FileOrDirectory entry = (FileOrDirectory) iter.next();
			if ( entry.isDirectory() ) {
				doRecursiveRemoveDirectory( entry );
			} else {
				doRecursiveRemoveFile( entry );
			}
		}
		doRecursiveRemoveCheck( dir );
	}

	protected void doRecursiveRemoveCheck( final Directory dir ) throws CommonException {
		// Emptiness is checked again before removal; a directory that still holds entries raises
		// CommonException instead.
		if ( dir.isEmpty() ) {
			dir.remove();
		} else {
			throw new CommonException(MessageFormat.format(
			    "Unable to remove directory {0}, it is not empty", dir));
		}
	}

	/**
	 * Per-entry hooks that subclasses can override to change how files or subdirectories are
	 * removed during the recursion.
	 */
	protected void doRecursiveRemoveFile( final File file ) throws CommonException {
		file.remove();
	}

	protected void doRecursiveRemoveDirectory( final Directory dir ) throws CommonException {
		doRecursiveRemove( dir );
	}

	/**
	 * Precondition for a subclass's createFileInDirectory: this entry must be a directory and the
	 * name must be neither null nor empty.
	 */
	protected void createFileSanityCheck( final String name ) throws CreateException {
		checkIsDirectory( "createFileInDirectory" );
		if ( name == null || name.equals("") ) {
			throw new CreateException(
			    MessageFormat.format("Unable to create file in directory {0}, file is either null or the empty string", this) );
		}
	}

	@Override
	public String toString() {
		// Log and exception messages in this class format entries through this method.
		return getFullName();
	}

	/* (non-Javadoc)
	 * @see tcdc.common.beans.device.Entry#getRelativePathFromEntry(tcdc.common.beans.device.Entry)
	 */
	@Override
	public String getRelativePathFromEntry( Entry ancestor ) throws FileOrDirectoryException {
		// A file ancestor is replaced by its parent, and a file entry uses its parent's path, so
		// the result runs between directories: for ancestor /a/x.txt and this file /a/b/c.txt, the
		// path is computed from /a to /a/b.
		if (!ancestor.isDirectory()) {
			ancestor = ancestor.getParent();
		}
		final String fullPath = isDirectory() ? getFullName() : getParent().getFullName();
		return JavaFileOperations.getPathRelativeTo( ancestor, fullPath );
	}

	@Override
	public boolean isNormalDirectory() {
		return isDirectory() && !getName().equals(".") && !getName().equals("..");
	}

	@Override
	public Attributes getAttributes() throws CommonException {
		// The attributes are built once by the device factory and cached in the field.
		if ( attributes == null ) {
			attributes = FactoryFactory.getDeviceFactory().createAttributes(this);
		}
		return attributes;
	}

	protected void checkIsFile( final String methodName ) throws NotAFileRuntimeException {
		if ( !isFile() ) {
			throw new NotAFileRuntimeException(
			    MessageFormat.format("Unable to use method {1}, {0} is not a file", this, methodName) );
		}
	}

	protected void checkIsDirectory( final String methodName ) throws NotADirectoryRuntimeException {
		// A path that DeviceUtils reports as a root directory is also accepted, even when
		// isDirectory is false.
		if ( !isDirectory() && !DeviceUtils.isJavaFileRootDir(getFullName()) ) {
			throw new NotADirectoryRuntimeException(
			    MessageFormat.format("Unable to use method {1}, {0} is not a directory", this, methodName) );
		}
	}

	protected void checkIsDirectory( final String methodName, final String directory )
	    throws NotADirectoryRuntimeException {
		// Tests the given local filesystem path through java.io.File rather than this entry; the
		// message reports both test results.
		final java.io.File dir = new java.io.File( directory );
		final boolean isDirectory = dir.isDirectory();
		final boolean isRootDir = DeviceUtils.isJavaFileRootDir( directory );
		if (!isDirectory && !isRootDir) {
			throw new NotADirectoryRuntimeException( MessageFormat.format(
		    	"Unable to use method {1}, {0} is not a directory (is dir {2}, is root dir {3})",
		    	directory,
		    	methodName,
		    	new Boolean( isDirectory ),
		    	new Boolean( isRootDir ) ) );
		}
	}
}
