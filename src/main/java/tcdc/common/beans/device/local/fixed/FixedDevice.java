/*
 * Declares a mountable device that also hands out the user's home directory and the system
 * temporary directory as Directory objects.
 */
package tcdc.common.beans.device.local.fixed;

import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.local.MountableDevice;
import tcdc.common.exception.CommonException;
import tcdc.common.factory.FactoryException;

public interface FixedDevice extends MountableDevice {
    public Directory getUserHomeDir() throws CommonException;
    public Directory getSystemTemporaryDirectory() throws FactoryException;

}
