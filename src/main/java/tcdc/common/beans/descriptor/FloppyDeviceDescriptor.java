/*
 * Marks a removable mountable descriptor as a floppy, adding no methods.
 */
package tcdc.common.beans.descriptor;

public interface FloppyDeviceDescriptor extends RemovableDeviceDescriptor
{

}
