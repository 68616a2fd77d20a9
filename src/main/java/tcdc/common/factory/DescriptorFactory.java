package tcdc.common.factory;

import java.util.Collection;

import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.descriptor.FloppyDeviceDescriptor;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.descriptor.StandardDeviceDescriptor;
import tcdc.common.beans.device.commands.MountableOperationsCommands;

/**
 * Factory interface to obtain any kind of DeviceDescriptor instance.
 *
 *
 */
public interface DescriptorFactory{

    /**
     * Name to use when accessing the root device/mount point.
     */
    public static final String ROOT_DRIVE_DESC = "Root";

    /**
     * Reserved name for discovered CDROM drives, which will be the name
     * of any discovered CD-ROM drive descriptors.
     **/
    public static final String CDROM_DRIVE_DESC = "CDROM Drive";

    /**
     * Reserved name for the Volume which 'Windows' is running off of.
     */
    public static final String SYSTEM_DRIVE_DESC = "System Drive";

    /**
     * Reserved name for the floppy drive of the local machine. For unix based systems,
     * this will only return 1 descriptor.
     */
    public static final String FLOPPY_DRIVE_DESC = "Floppy Drive";

    /**
     * Returns every descriptor contained within the factory, including user
     * descriptors and system descriptors.
     *
     * @return Descriptor
     */
    public Collection<DeviceDescriptor> getEveryDescriptor() throws FactoryException;


    /**
     * Gets the descriptor instance with <tt>name</tt>
     *
     * @param name
     *            DeviceDescription.getName() compared against.
     *
     * @return Descriptor
     */
    public DeviceDescriptor getDescriptorByName(String name) throws FactoryException,
                                                            DescriptorNotFoundException;

    /**
     * Gets the descriptor instance with <tt>mountPoint</tt>
     *
     * @param mountPoint
     *            DeviceDescription.getMountPoint() compared against.
     *
     * @return Descriptor instance.
     */
    public DeviceDescriptor getDescriptorByMountPoint(String mountPoint) throws FactoryException,
                                                                    DescriptorNotFoundException;

    /**
     * Gets the device command container used when creating device instances.
     * from this factory
     *
     * @return Device command container instance
     */
    public MountableOperationsCommands getCommands();


    /**
     * Sets the command container used when creating new device instances from this
     * factory.
     *
     * @param command The instance.
     */
    public void setCommands(MountableOperationsCommands command);

    /**
     * Gets all descriptors the factory is capable of persisting
     *
     * @return A collection instance containing objects implementing
     *         DeviceDescriptor
     */
    public Collection<DeviceDescriptor> getUserDescriptors();

    /**
     * Adds a device descriptor to the factory
     *
     * @param descriptor
     *            The descriptor.
     */
    public void addUserDescriptor(DeviceDescriptor descriptor) throws DescriptorEditingException,DescriptorPersistenceException;

    /**
     * Removes a device descriptor from the factory.
     *
     * @param descriptor
     *            The descriptor to remove.
     *
     * @throws DescriptorNotFoundException
     *             The descriptor was not present when attempting to remove it
     */
    public void removeUserDescriptor(DeviceDescriptor descriptor) throws DescriptorNotFoundException,DescriptorPersistenceException;

    /**
     * Discovers devices from the local machine, at this point, this consists
     * solely of locating CDROM devices.
     *
     * @return A newly constructed descriptor collection.
     *
     * @throws FactoryException
     *             if a problem occurred discovering the devices.
     */
    public Collection<DeviceDescriptor> discoverDevices() throws FactoryException;

    /**
     * Returns an instance of a descriptor which represents a CDROMDevice.
     *
     * @param device
     *            A given device used to determine the mountpoint of this
     *            device. (end result should reflect the following log:
     *            '/mnt/deviceString' Hence, deviceString is /dev/hdc = /mnt/hdc
     *            , and when the device is mounted, it will appear to the user
     *            the device lives in the local directory 'hdc'.
     * @param writeSpeed The write speed of the device.
     *
     * @return The instance of the CDROM descriptor.
     *
     * @throws FactoryException A problem occurred creating the descriptor.
     */
    public CDROMDescriptor getCDROMDeviceDescriptor(String device,int writeSpeed) throws FactoryException;

    /**
     * Returns an instance of a descriptor which represents an FTP premounted device.
     *
     * @param host
     *            The remote FTP host, identified by a urlSpecifier.
     * @param port
     *            The port that the device lives behind.
     * @param userName
     *            The user name to log in with.
     * @param password The password to log in with.
     *
     * @return The instance of the FTP device descriptor.
     */
    public FTPDeviceDescriptor getFTPDescriptor(String host,int port,String userName,String password);

    /**
     * Returns a local file based device we can mount. This allows the user to mount a local directory,a
     * stanard filedevice.
     *
     * @param mountPoint The mount point at which to mount this directory
     *
     * @return The instance, representing the drive
     *
     * @throws FactoryException
     *             An error occured creating the descriptor
     */
    public StandardDeviceDescriptor getLocalDriveDescriptor(String mountPoint) throws FactoryException;

    /**
     * Gets the system drive descriptor.
     *
     * @return The system drive instance, windows specific.
     *
     * @throws FactoryException
     *             A problem occurred creating the descriptor
     */
    public MountableDeviceDescriptor getSystemDriveDescriptor() throws FactoryException;

    /**
     * Gets the unix floppy device descriptor.
     *
     * @return The instance
     *
     * @throws FactoryException
     *             A problem occurred creating the device descriptor.
     */
    public FloppyDeviceDescriptor getUnixFDDDescriptor() throws FactoryException;

    /**
     * Returns the collection of object which implement descriptor, but are provided
     * out of the box. Examples include descriptors for devices and root directory.
     *
     * @return A collection containing all system descriptor instance;
     * @throws FactoryException A problem occurred gathering the system descriptors
     */
    public Collection<DeviceDescriptor> getSystemDescriptors() throws FactoryException;

}
