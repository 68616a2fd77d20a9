package tcdc.common.beans.device.network;

import org.apache.commons.net.ftp.FTPClient;

import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.device.AccessDeniedException;
import tcdc.common.beans.device.Device;

public interface FTPDevice extends Device {

	public boolean isConnected();

	public void connect() throws FTPConnectionException;

	public FTPDeviceDescriptor getFTPDescriptor();

	public void disconnect() throws FTPConnectionException;

	public void setCurrentFTPDirectory(String directory) throws FTPException, AccessDeniedException;

	public FTPCache getCache();

	/**
	 * A client obtained here is given back through returnFTPClient, with forRead saying whether
	 * it came from the read pool.
	 */
	public FTPClient getFTPClientFor(boolean forRead) throws Exception;

	public void returnFTPClient(FTPClient client, boolean forRead) throws Exception;

	public boolean supportsSiteLN();

}
