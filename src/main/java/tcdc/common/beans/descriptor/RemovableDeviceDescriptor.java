package tcdc.common.beans.descriptor;

/**
 * A device desctiptor for exchangeable mountable devices, e.g. FAT32/ntfs/ext2
 * formatted CDROMs, floppies, USB sticks etc.
 */
public interface RemovableDeviceDescriptor extends MountableDeviceDescriptor
{

}
