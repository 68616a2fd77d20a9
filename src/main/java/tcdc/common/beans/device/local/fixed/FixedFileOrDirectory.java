/*
 * A FileOrDirectoryImpl whose constructor requires a FixedDevice, with an accessor that returns
 * its device cast to FixedDevice.
 */
package tcdc.common.beans.device.local.fixed;

import tcdc.common.beans.device.FileOrDirectoryImpl;

public class FixedFileOrDirectory extends FileOrDirectoryImpl {
    private static final long serialVersionUID = 1L;

    public FixedFileOrDirectory(FixedDevice onDevice, String name) {
        super(onDevice, name);
    }
    
    public FixedDevice getFixedDevice() {
        return (FixedDevice)getDevice();
    }    
}
