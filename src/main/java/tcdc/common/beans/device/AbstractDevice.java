/*
 * Creates a directory path on a device one level at a time, starting at the device root, and
 * returns the deepest directory. The subclass supplies getRoot and getSeparator.
 * ensureDirectoryExists first looks for the full path as it already stands. Only when that lookup
 * fails does it split the root-relative path into components and walk them, creating each missing
 * one. The list that holds the components is borrowed from a lazily built object pool and handed
 * back afterward.
 */
package tcdc.common.beans.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FileOrDirectoryException;

public abstract class AbstractDevice implements Device {
	private static final Logger log = Logger.getLogger(AbstractDevice.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Pool of ArrayList instances that hold split path components. It is transient, so it is not
	 * serialized, and getListPool builds it again on first use after deserialization.
	 */
	protected transient ObjectPool listPool;

	/**
	 * Ensure that the given pathname exists on the device.
	 * <p>
	 * If the parent directories do not yet exist, then they are created first.
	 *
	 * @param fullPathName
	 *            the full path name of the directory
	 * @return the existing or newly created directory
	 * @throws CreateException
	 *             if the pathname is null or empty, or the directory cannot be created
	 */
	public Directory ensureDirectoryExists( final String fullPathName ) throws CreateException {
		checkParameters( fullPathName );
		Directory navigator = null;
		String rootName = "";
		// Any failure in this lookup block, including one from getRoot, is swallowed so that
		// creation is still tried; rootName then stays empty in the error message.
		try {
			final Directory directory =
			    getRoot().findDirectoryNamed(fullPathName);
			try {
				// A FileOpException from exists() is treated like a missing directory, and
				// creation goes ahead.
				if (directory != null && directory.exists()) {
					return directory;
				}
			} catch (final FileOpException e) {
				// ignore
			}
			// creation starts from the root of the device
			navigator = getRoot();
			rootName = navigator.getFullName();
			if ( log.isDebugEnabled() ) {
				log.debug( "Beginning ensureDirectoryExists() using root " + rootName );
			}
		} catch (final Exception ex) {
			// ignore
		}
		try {
			final String directoryToCreate = getDirectoryToCreate( fullPathName );
			final String navigablePart = getNavigablePart( directoryToCreate );
			// The borrowed list goes back to the pool in the finally below, so a failed lookup or
			// creation does not drain the pool.
			final Collection<String> dirComponents = (Collection<String>) getListPool().borrowObject();
			try {
				JavaFileOperations.splitPath(dirComponents, navigablePart);
				// navigate to the last component of directoryToCreate
				for (final Iterator iter = dirComponents.iterator(); iter.hasNext();) {
					final String nextPart = (String) iter.next();
					Directory subDir = navigator.findDirectoryNamed(nextPart);
					if (subDir == null) {
						subDir = navigator.createDirectoryInDirectory(nextPart);
					}
					navigator = subDir;
				}
			} finally {
				getListPool().returnObject(dirComponents);
			}
			return navigator;
		} catch (final Exception ex) {
			throw new CreateException(
			    "Unable to create directory '" + fullPathName + "' by iteration from root=" + rootName, ex );
		}
	}

	private void checkParameters( final String fullPathName ) throws CreateException {
		if (fullPathName == null || fullPathName.equals("")) {
			throw new CreateException(
			    "Cannot create directory '" + fullPathName + "', then given pathname is either null or the empty string");
		}
	}

	private ObjectPool getListPool() {
		if (listPool == null) {
			listPool = new GenericObjectPool( new BasePoolableObjectFactory() {
				@Override
				public Object makeObject() throws Exception {
					return new ArrayList();
				}
			});
		}
		return listPool;
	}

	private String getNavigablePart( final String directoryToCreate ) {
		// Two stripString passes, with the flag true and then false, take the device separator off
		// the relative path before it is split into components.
		String navigablePart = JavaFileOperations.stripString(directoryToCreate, getSeparator(), true);
		navigablePart = JavaFileOperations.stripString(navigablePart, getSeparator(), false);
		if ( log.isDebugEnabled() ) {
			log.debug( "Will attempt navigation of: " + navigablePart );
		}
		return navigablePart;
	}

	private String getDirectoryToCreate( final String fullPathName ) throws FileOrDirectoryException {
		final String directoryToCreate = JavaFileOperations.getPathRelativeTo(getRoot(), fullPathName);
		if ( log.isDebugEnabled() ) {
			log.debug( "Attempting to create directory: " + directoryToCreate );
		}
		return directoryToCreate;
	}
}
