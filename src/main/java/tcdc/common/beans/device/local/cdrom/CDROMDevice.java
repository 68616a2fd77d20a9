/*
 * Contract for a removable CD-ROM device that exposes its CD-ROM descriptor and a separate update
 * directory.
 */
package tcdc.common.beans.device.local.cdrom;

import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.local.RemovableDevice;

public interface CDROMDevice extends RemovableDevice
{
    public CDROMDescriptor getCDDeviceDescriptor();
    public Directory getUpdatePath();
}
