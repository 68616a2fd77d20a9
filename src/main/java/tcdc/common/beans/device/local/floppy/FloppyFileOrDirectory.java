/*
 * Marker type for entries on a floppy, adding nothing to removable entries.
 */
package tcdc.common.beans.device.local.floppy;

import tcdc.common.beans.device.local.RemovableFileOrDirectory;

public interface FloppyFileOrDirectory extends RemovableFileOrDirectory {

}
