/*
 * Marker type for CD-ROM files and directories; it adds nothing to RemovableFileOrDirectory.
 */
package tcdc.common.beans.device.local.cdrom;

import tcdc.common.beans.device.local.RemovableFileOrDirectory;

public interface CDROMFileOrDirectory extends RemovableFileOrDirectory
{

}
