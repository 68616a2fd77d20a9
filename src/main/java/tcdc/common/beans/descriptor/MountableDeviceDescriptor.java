package tcdc.common.beans.descriptor;

import java.net.InetAddress;

/**
 * A device descriptor that can be used to describe any device or or mountable
 * filesystem ... e.g. ntfs formatted hard disks, nfs shares, cdrom drives,
 * usb cameras etc.
 * 
 * These devices are usually mountable on some UNIX filesystem (typically using
 * the mounting facilities provided by the operating system).
 *
 */
public interface MountableDeviceDescriptor extends DeviceDescriptor
{
	/**
	 * 1024 * 1024 = 1,048,576, which fits easily in an int.
	 */
	public final static int MB = 1024 * 1024;
	/**
	 * Values for getFileSystemType and setFileSystemType. StandardDeviceDescriptor starts at
	 * FILESYSTEM_DEFAULT and stores any int given to the setter without checking it against these
	 * constants.
	 */
	public final static int FILESYSTEM_DEFAULT = 0;
	public final static int FILESYSTEM_UNIX_NATIVE = 1;
	public final static int FILESYSTEM_VFAT_ON_UNIX = 2;

	/**
	 * Set the mount point for the device.
	 * 
	 * @param mountPoint
	 *            the mount point on which the device will be mounted
	 *            e.g. "/mnt/hdb".
	 */
	public void setMountPoint(String mountPoint);

	/**
	 * Retrieve the mount point for the device.
	 * 
	 * @return
	 */
	public String getMountPoint();

	/**
	 * Determines if the application performs the mounting.
	 * 
	 * @return true if this device does its own mounting and unmounting
	 */
	public boolean getPerformMounting();

	/**
	 * Determine if the application performs the mounting.
	 * 
	 * @param doMounting
	 *            true to mount the device and unmount it later
	 */
	public void setPerformMounting(boolean doMounting);

	/**
	 * Set if automatic mounting should be used.
	 * 
	 * If true, the implementation of the Device represented by this descriptor
	 * will not try to mount and unmount the device when it is connected and
	 * disconnected. It will be assumed that there _somebody_ else taking care
	 * of mounting and unmounting the device.
	 * 
	 * If false, the implementation of the Device represented by this descriptor
	 * will try to mount and unmount the device when it is connected and
	 * disconnected.
	 * 
	 * @param b
	 */
	public void setAutoMounting(boolean b);

	/**
	 * Determines if automatic mounting is to be used.
	 * 
	 * @see MountableDeviceDescriptor.setAutoMounting
	 * 
	 * @return true if _somebody_ else will take care of mounting and
	 *         unmounting the device. false if the device will take care of it.
	 */
	public boolean isAutoMounting();

	/**
	 * Gets the type of filesystem used on the device, e.g. NTFS, Ext2FS, FAT32
	 * etc.
	 * 
	 * @return one of the FILE_SYSTEM_* constants.
	 */
	public int getFileSystemType();

	/**
	 * Sets the type of filesystem used on the device, e.g. NTFS, Ext2FS, FAT32
	 * etc.
	 * 
	 * @param newFSType
	 *            one of the FILE_SYSTEM_* constants.
	 */
	public void setFileSystemType(int newFSType);

	/**
	 * Returns the internet address to the host where the device is attached.
	 * 
	 * @return
	 */
	public InetAddress getHost();

	/**
	 * Sets the internet address to the host where the device is attached.
	 * 
	 * @param address
	 */
	public void setHost(InetAddress address);
}
