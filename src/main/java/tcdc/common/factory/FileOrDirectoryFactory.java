package tcdc.common.factory;

import java.net.URI;

import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.FileOrDirectory;

/**
 * This interface is used for classes which create instances of {@link FileOrDirectory}.
 */
public interface FileOrDirectoryFactory
{
   FileOrDirectory instantiate(String path) throws FactoryException;

   FileOrDirectory instantiate(URI url) throws FactoryException;

   /**
    * The device this factory serves. DeviceFactoryImpl uses it to return cached devices and check
    * their type.
    */
   public Device getDevice();
}
