/*
 * Marker type for floppy drives, adding nothing to the removable-device contract.
 */
package tcdc.common.beans.device.local.floppy;

import tcdc.common.beans.device.local.RemovableDevice;

public interface FloppyDevice extends RemovableDevice {

}
