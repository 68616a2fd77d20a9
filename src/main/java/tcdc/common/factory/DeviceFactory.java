/*
 * Declares the operations callers use to get a Device by descriptor, by name or by URI, and to
 * resolve a URI to a FileOrDirectory. It also covers building Attributes for a FileOrDirectory,
 * registering and removing a FileOrDirectoryFactory per device URI, and taking and returning
 * pooled StreamCopier objects.
 */
package tcdc.common.factory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;

import tcdc.common.beans.StreamCopier;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.exception.CommonException;

public interface DeviceFactory
{
	/**
	 * Return an instance of a device.
	 * 
	 * @param descriptor - the device descriptor to use to create the device.
	 * @return an instance of the device, fully configured to be used immediately.
	 */
	public Device getDevice(DeviceDescriptor descriptor) throws FactoryException;
	
	public Attributes createAttributes(FileOrDirectory fileOrDirectory) throws CommonException;
	
	/**
	 * Takes the descriptor whose cached devices are to be expired, in contrast to
	 * removeFileOrDirectoryFactory, which is keyed by URI.
	 */
	public void expireCacheForDevices(DeviceDescriptor deviceDescriptor) throws FactoryException;

	public Device getDeviceNamed(String name) throws FactoryException, DescriptorNotFoundException;
	
	public Device getDeviceForPath(URI uri) throws DeviceNotFoundException;
	/**
	 * String overload of the URI lookup above, with the same checked exception.
	 */
	public Device getDeviceForPath(String uri) throws DeviceNotFoundException;
	
	public FileOrDirectory getFileOrDirectoryFor(String uri) throws FactoryException;

	public FileOrDirectory getFileOrDirectoryFor(URI sourceURI) throws FactoryException;
	
	public StreamCopier getStreamCopier(InputStream in,OutputStream out) throws FactoryException;

	/**
	 * Counterpart of getStreamCopier, taking back a copier handed out by this factory.
	 */
	public void returnCopierToPool(StreamCopier streamCopier) throws FactoryException; 

	public void addFileOrDirectoryFactory(URI devicePath,FileOrDirectoryFactory fodFactory) throws FactoryException;	
	
	public void removeFileOrDirectoryFactory(URI uri);

	public ObjectPoolCache getObjectPoolCache();	
	
	 public void reRegisterServerDescriptors(Collection serverDescriptors);	
	
}
