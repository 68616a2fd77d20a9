/*
 * Wraps a jcifs SmbFile as a device entry that can act as a file or a directory. It keeps only the
 * canonical SMB path and rebuilds the SmbFile lazily from the device's CIFS descriptor, so the
 * transient handle is recreated after deserialization. Directory paths are kept with a trailing
 * slash, and several methods force that form, dropping the cached handle so the next
 * getSMBDelegate call rebuilds it. Lookups, listings and creation resolve names relative to the
 * handle and wrap results through the device's CIFSFileOrDirectoryFactory. jcifs failures are
 * rethrown as the project's exceptions or as RuntimeException.
 */
package tcdc.common.beans.device.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.CIFSDescriptor;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.device.AbstractFileOrDirectoryFileImpl;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.Entry;
import tcdc.common.beans.device.EntryFilter;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;
import tcdc.common.util.URIUtils;

public class CIFSFileOrDirectory extends AbstractFileOrDirectoryFileImpl {
	private static final long serialVersionUID = 1L;
	/**
	 * Canonical SMB URL of the entry; the only serialized record of the location, from which the
	 * delegate is rebuilt.
	 */
	private String delegateName;
	/**
	 * Cached handle, null until getSMBDelegate first builds it and reset to null whenever
	 * delegateName is changed.
	 */
	private transient SmbFile delegate;
	private final Device device;
	private static final Logger log = Logger.getLogger(CIFSFileOrDirectory.class);
	
	public CIFSFileOrDirectory(Device device, SmbFile delegate) {
		this.device = device;
		this.delegateName = delegate.getCanonicalPath();
		try {
			if (delegate.isDirectory()) {
				if (!delegateName.endsWith("/")) {
					delegateName = delegateName + "/";
				}
			}
		} catch (SmbException e) {
			log.warn("Unable to check that " + delegateName + " represents a path.", e);
		}
	}
	
	@Override
	public boolean isNormalDirectory() {
		try {
			ensureDelegateIsDirectory();			
			return getSMBDelegate().isDirectory();
		} catch (SmbException e) {
			throw new RuntimeException("Unable to determine if " + delegateName + " is a normal directory");
		}
	}
	

	public Collection<FileOrDirectory> getDirectoryContents() throws CommonException {
		return getDirectoryContents(EntryFilter.ALL);
	}

	public Collection<FileOrDirectory> getDirectoryContents(EntryFilter filter)
			throws CommonException {
		ensureDelegateIsDirectory();
		Collection<FileOrDirectory> result = new ArrayList<FileOrDirectory>();
		try {
			SmbFile[] files = getSMBDelegate().listFiles();
			// A null listing is treated as an empty directory.
			if (files != null) {
				for (int index = 0; index < files.length; index++) {
					SmbFile file = files[index];
					if (filter.filter(removeTrailingSlash(file.getCanonicalPath()), file.isDirectory())) {
						FileOrDirectory fod = getCIFSDevice().getCIFSFileOrDirectoryFactory().instantiate(file);
						result.add(fod);
					}
				}
			}
			return result;
		} catch (SmbException e) {
			throw new CommonException("Unable to return file listing", e);
		}
	}

	public boolean isEmpty() throws CommonException {
		// Empty when the listing holds no entries.
		return getDirectoryContents().isEmpty();
	}

	/**
	 * The path is resolved relative to this entry's handle; any failure, including a malformed
	 * path, becomes a FileOpException that does not carry the cause.
	 */
	public boolean exists(String path) throws FileOpException {
		try {
			return getCIFSDescriptor().createSmbFile(getSMBDelegate(), path).exists();
		} catch (Exception e) {
			throw new FileOpException("Unable to check if " + path + " exists from " + getSMBDelegate());
		}
	}

	public File createFileInDirectory(String file) throws CreateException {
		try {
			ensureDelegateIsDirectory();
			SmbFile newFile = getCIFSDescriptor().createSmbFile(getSMBDelegate(), file);
			// An existing file is deleted first, so the returned entry is always a newly created
			// empty file.
			if (newFile.exists()) {
				newFile.delete();
			}
			newFile.createNewFile();
			return getCIFSDevice().getCIFSFileOrDirectoryFactory().instantiate(newFile); 
		} catch (Exception e) {
			throw new CreateException("Unable to create new file called " + file, e);
		}
	}


	/**
	 * An empty name returns this entry itself. Other names get a trailing slash and are resolved
	 * relative to this entry; null comes back when the target is missing or is a file, or when the
	 * lookup fails, and failures are only logged.
	 */
	public Directory findDirectoryNamed(String name) {
		if (name.equals("")) {
			return this;
		}
		name = getFactory().ensureRepresentsDir(name);
		try {
			return getPath(getFactory().instantiate(getSMBDelegate(), name), true);
		} catch (Exception ex) {
			log.error("Error seeing if path " + name + " exists", ex);
		}    	
		return null;
	}

	/**
	 * Returns the entry only when it exists and its kind matches isDir: a file is rejected for a
	 * directory lookup and a directory for a file lookup.
	 */
	private Directory getPath(FileOrDirectory path, boolean isDir) throws FactoryException, FileOpException {
		if (!path.exists()) {
			return null;
		} else {
			if (isDir) {
				if (path.isFile()) {
					return null;
				}
			} else {
				if (path.isDirectory()) {
					return null;
				}
			}
		}
		return path;
	}

	private CIFSFileOrDirectoryFactory getFactory() {
		return (CIFSFileOrDirectoryFactory)getDevice().getFileOrDirectoryFactory();
	}

	public Directory getDirectoryNamed(String name) throws CommonException {
		Directory directory = findDirectoryNamed(name);
		// Turns a null result from findDirectoryNamed into a FindException.
		if (directory == null || !directory.exists()) {
			throw new FindException("Directory " + name + " not found");
		}
		return directory;
	}

	public String getName() {
		// jcifs ends directory names with a slash, so dir/ is reported as dir.
		return removeTrailingSlash(getSMBDelegate().getName());
	}

	private String removeTrailingSlash(String path) {
		String name = path;
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	public Entry rename(String newName) throws CommonException {
		try {
			// The new name always gets a trailing slash and is resolved against the parent URL, so
			// the renamed entry stays beside this one; the result wraps the new handle.
			newName = getFactory().ensureRepresentsDir(newName);
			SmbFile newSMBName = getCIFSDescriptor().createSmbFile(getSMBDelegate().getParent(), newName); 
			getSMBDelegate().renameTo(newSMBName);
			return getFactory().instantiate(newSMBName);
		} catch(Exception e) {
			throw new CommonException("Unable to rename " + getSMBDelegate().getCanonicalPath() + " to " + newName, e);
		}
	}

	public boolean exists() throws FileOpException {
		try {
			// Existence is checked on the slash-terminated form of the path.
			ensureDelegateIsDirectory();
			return getSMBDelegate().exists();
		} catch (SmbException e) {
			throw new FileOpException("Unable to see if file " + delegateName + " exists", e);
		}
	}
	
	/**
	 * Appends a trailing slash when it is missing and clears the cached handle, because the old
	 * handle still refers to the path without the slash.
	 */
	private void ensureDelegateIsDirectory() {
		if (!delegateName.endsWith("/")) {
			delegateName = delegateName + "/";
			delegate = null;
		}
	}

	public String getFullName() {
		return removeTrailingSlash(getSMBDelegate().getCanonicalPath());
	}

	public String getFullNameNoLink() {
		return getFullName();
	}

	public boolean isFile() {
		try {
			return getSMBDelegate().isFile();
		} catch (SmbException e) {
			throw new RuntimeException("Unable to determine if the object is a file", e);
		}
	}

	public boolean isDirectory() {
		try {
			ensureDelegateIsDirectory();
			return getSMBDelegate().isDirectory();
		} catch (SmbException e) {
			throw new RuntimeException("Unable to determine if the object is a directory", e);
		}
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Only logs a warning; nothing is scheduled for deletion.
	 */
	public void deleteOnExit() throws CommonException {
		log.warn("file " + this + " not deleted on exit. Not implements for CIFS file system"); 
	}

	public void remove() throws CommonException {
		try {
			getSMBDelegate().delete();
		} catch (SmbException e) {
			throw new CommonException("Unable to remove entry " + getFullName(), e);
		}
	}

	public Entry getParent() {
		// The root of the share has no parent, so null is returned there.
		if (!getHasParent()) {
			return null;
		}
		try {
			return getFactory().instantiate(getCIFSDescriptor().createSmbFile(getSMBDelegate().getParent()));
		} catch (Exception e) {
			throw new RuntimeException("Unable to get and instantiate the parent", e);
		}
	}

	/**
	 * Compares canonical paths with the descriptor's root. An entry outside the root logs a
	 * warning and reports no parent, and the root itself reports none either.
	 */
	public boolean getHasParent() {
		String root = getCIFSDescriptor().getRootSmbFile().getCanonicalPath();
		String me = getSMBDelegate().getCanonicalPath();
		if (!me.startsWith(root)) {
			log.warn(getSMBDelegate() + " does not start with the expected root of " + root);
			return false;
		} 
		return !me.equals(root);
	}

	public DeviceDescriptor getDeviceDescriptor() {
		return getDevice().getDescriptor();
	}

	public CIFSDevice getCIFSDevice() {
		return (CIFSDevice)getDevice();
	}

	public CIFSDescriptor getCIFSDescriptor() {
		return (CIFSDescriptor)getDevice().getDescriptor();
	}

	public URI toURI() throws UnknownHostException,
			MalformedURLException, URISyntaxException {
		return URIUtils.toURI(getSMBDelegate());
	}

	@Override
	public long size() throws CommonException {
		// Returns the content length reported by the delegate.
		return getSMBDelegate().getContentLength();
	}

	@Override
	public Attributes getAttributes() throws CommonException {
		return new CIFSAttributes(this);
	}

	public void setFileAttributes(Attributes attributes) throws CommonException {
		new CIFSAttributes(this).setTo(attributes);
	}

	public OutputStream getAppendStream() throws CommonException {
		throw new CommonException("Append streams not supported for CIFS networks");
	}
	
	public OutputStream getAppendStream(long position) throws CommonException {
		throw new CommonException("Append streams not supported for CIFS networks");
	}

	public java.io.File getDelegate() {
		throw new RuntimeException("Not implemented, use getSMBDelegate");
	}
	
	/**
	 * Synchronized so that concurrent callers share one lazily built handle; a malformed stored
	 * URL becomes a RuntimeException.
	 */
	public synchronized SmbFile getSMBDelegate() {
		if (delegate == null) {
			try {
				delegate = getCIFSDescriptor().createSmbFile(delegateName);
			} catch (MalformedURLException e) {
				throw new RuntimeException("Unable to construct the SMB delegate", e);
			}
		}
		return delegate;
	}

	public InputStream getReadStream(long position) throws CommonException {
		throw new CommonException("Not supported for CIFS networks");
	}

	public OutputStream getWriteStream() throws CommonException {
		try {
			return getSMBDelegate().getOutputStream();
		} catch (IOException e) {
			throw new CommonException("Unable to get the output stream", e);
		}
	}

	public InputStream getReadStream() throws CommonException {
		try {
			return getSMBDelegate().getInputStream();
		} catch (IOException e) {
			throw new CommonException("Unable to get the input stream", e);
		}
	}

	public Directory createDirectoryInDirectory(String name)
			throws CreateException {
		try {
			ensureDelegateIsDirectory();
			name = getFactory().ensureRepresentsDir(name);
			SmbFile newDir = getCIFSDescriptor().createSmbFile(getSMBDelegate(), name);
			// mkdirs also creates missing intermediate directories; an existing directory is
			// reused and wrapped as it is.
			if (!newDir.exists()) {
				newDir.mkdirs();
			}
			return getFactory().instantiate(newDir);
		} catch (Exception e) {
			throw new CreateException("Unable to create directory " + name + " in " + getFullName(), e);
		}
	}	

	/**
	 * Works like findDirectoryNamed, but adds no trailing slash and rejects directories; an empty
	 * name returns this entry.
	 */
	public File findFileNamed(String name) {
		if (name.equals("")) {
			return this;
		}
		try {
    		return (File)getPath(getFactory().instantiate(getSMBDelegate(), name), false);
	    	} catch (Exception ex) {
	    		log.error("Error seeing if path " + name + " exists", ex);
	    	}    		
    	return null;
	}

	public File getFileNamed(String name) throws CommonException {
		File file = findFileNamed(name);
		if (file == null) {
			throw new FindException("Unable to find file " + name);
		}
		return file;
	}


}
