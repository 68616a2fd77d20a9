/*
 * Implements FixedDevice on top of MountableDeviceImpl. The two directory getters take names from
 * the factory information provider and resolve them through the device factory. The file factory
 * built lazily here wraps each absolute URI path in a FixedFileOrDirectory tied to this device
 * type.
 */
package tcdc.common.beans.device.local.fixed;

import java.io.File;
import java.net.URI;

import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.DefaultFileOrDirectoryFactory;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.local.MountableDeviceImpl;
import tcdc.common.exception.CommonException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.FileOrDirectoryFactory;
import tcdc.common.factory.InformationProviderFactory;

public class FixedDeviceImpl extends MountableDeviceImpl implements FixedDevice {
    private static final long serialVersionUID = 1L;

    public FixedDeviceImpl(MountableDeviceDescriptor descriptor) {
        super(descriptor);
    }

    public Directory getUserHomeDir() throws CommonException {
        return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(InformationProviderFactory.getInstance().getFactoryInformationProvider().getUserHomeDirectoryName());
    }

    public Directory getSystemTemporaryDirectory() throws FactoryException {
        return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(InformationProviderFactory.getInstance().getFactoryInformationProvider().getTemporaryDirectoryName());
    }    
    
    
    public FileOrDirectoryFactory getFileOrDirectoryFactory() {
        // Created on first use and cached in the inherited field, so later calls return the same
        // factory.
        if (fileOrDirectoryFactory == null) {
            fileOrDirectoryFactory = new DefaultFileOrDirectoryFactory(this) {
                public FileOrDirectory instantiate(URI absolutePath) {
                    // Only the URI's decoded path is used; for example, "file:/tmp/a%20b" gives
                    // "/tmp/a b", which getAbsolutePath turns into the platform's absolute file
                    // form.
                    String normalizedPath = new File(absolutePath.getPath()).getAbsolutePath();
                    
                    return new FixedFileOrDirectory((FixedDevice)getDevice(), normalizedPath);
                }
            };
        }
        
        return fileOrDirectoryFactory;
    }
}
