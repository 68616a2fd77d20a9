package tcdc.common.beans.device.network;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;

import jcifs.smb.SmbFile;

import tcdc.common.beans.device.DefaultFileOrDirectoryFactory;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FileOrDirectoryFactory;
import tcdc.common.util.URIUtils;

public class CIFSFileOrDirectoryFactory extends DefaultFileOrDirectoryFactory implements
		FileOrDirectoryFactory, Serializable {
	private static final long serialVersionUID = 1L;

	public CIFSFileOrDirectoryFactory(CIFSDevice device) {
		super(device);
	}

	public String ensureStartsWithSMB(String path) {
		if (!path.startsWith("smb://")) {
			path = "smb://" + path;
		}
		return path;
	}

	/**
	 * The path is converted with URIUtils.getSmbURIString and then resolved relative to context;
	 * any failure is wrapped in a FactoryException.
	 */
	public FileOrDirectory instantiate(SmbFile context, String path)
			throws FactoryException {
		try {
			SmbFile smbFile = getCIFSDevice().getCIFSDescriptor().createSmbFile(context, URIUtils.getSmbURIString(path));
			return new CIFSFileOrDirectory(getCIFSDevice(), smbFile); 
		} catch (Exception e) {
			throw new FactoryException("Unable to construct new file/directory", e);
		}
	}
	
	private CIFSDevice getCIFSDevice() {
		return (CIFSDevice)getDevice();
	}

	public FileOrDirectory instantiate(URI path) throws FactoryException {
		try {
			SmbFile smbFile = getCIFSDevice().getCIFSDescriptor().createSmbFile(URIUtils.getSmbURIString(path));
			return new CIFSFileOrDirectory(getCIFSDevice(), smbFile); 
		} catch (MalformedURLException e) {
			throw new FactoryException("Unable to construct new file/directory", e);
		}
	}

	/**
	 * Gives directory paths a trailing slash, so docs becomes docs/; a path that already ends with
	 * a slash is returned unchanged.
	 */
	public String ensureRepresentsDir(String path) {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}


	/**
	 * Wraps the handle directly, with no checked failure.
	 */
	public FileOrDirectory instantiate(SmbFile delegate)  {
		return new CIFSFileOrDirectory(getCIFSDevice(), delegate);
	}	
}
