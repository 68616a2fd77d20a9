/*
 * Creates CDROMFileOrDirectoryImpl objects for a CD-ROM device, which CDROMDeviceImpl registers
 * under its update path's URI. A path is accepted when it lies under the device root or under the
 * root of the update path's device, and any other path is rejected with a FactoryException. A
 * device without a root accepts any path.
 */
package tcdc.common.beans.device.local.cdrom;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;

import tcdc.common.beans.device.DefaultFileOrDirectoryFactory;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.exception.FileOpException;
import tcdc.common.factory.FactoryException;

class CDROMFileOrDirectoryFactory extends DefaultFileOrDirectoryFactory
{

    public CDROMFileOrDirectoryFactory(CDROMDeviceImpl cdromDevice)
    {
        super(cdromDevice);
    }

    /**
     * java.io.File.getAbsolutePath also resolves a relative path against the working directory
     * before the prefix checks.
     */
    public FileOrDirectory instantiate(URI absolutePath) throws FactoryException
    {
    	// remove the trailing "/" from the URI
        String normalizedPath = (new File(absolutePath.getPath())).getAbsolutePath();
        if (!getCDDevice().hasRootImpl())
        {
            // a CDROM without a root can only be on the update path
            return new CDROMFileOrDirectoryImpl(getCDDevice(), normalizedPath);
        }
        else
        {
            try
            {
                boolean isOnRoot = JavaFileOperations.doesPathStartWith(normalizedPath, getCDDevice().getRoot().getFullName());
                // Compares against the root of the device that holds the update path, not the
                // update directory itself, so any path on that device passes.
                boolean isOnUpdatePath = JavaFileOperations.doesPathStartWith(normalizedPath, getCDDevice().getUpdatePath().getDevice().getRoot().getFullName());
                if (isOnRoot || isOnUpdatePath)
                {
                    return new CDROMFileOrDirectoryImpl(getCDDevice(), normalizedPath);
                }
                else
                {
                    // In this message, {1} is the update-path device root and {2} is the CD root.
                    throw new FactoryException(MessageFormat.format("Unable to create new directory on CDROM. Path {0} does not being with either {1} or {2}",
                    		normalizedPath,
                    		getCDDevice().getUpdatePath().getDevice().getRoot(),
                    		getCDDevice().getRoot()));
                }
            }
            catch (FileOpException ope)
            {
                // File-operation errors from reading roots or comparing paths are rewrapped as
                // FactoryException.
                throw new FactoryException("Unable to create new directory on CDROM", ope);
            }
        }
    }

    /**
     * The cast holds as long as getDevice returns the object the only constructor passed to super,
     * which is always a CDROMDeviceImpl.
     */
    private CDROMDeviceImpl getCDDevice()
    {
        return (CDROMDeviceImpl) getDevice();
    }

}
