package tcdc.common.beans.device.commands;

import java.io.Serializable;

/**
 * This interface is defined so that common
 * functionality for all mountable device operations can be talked about
 * in a generic way. It defines the common, generic commands that are
 * used, including locating such commands.
 */
public interface MountableOperationsCommands extends
        Cloneable, Serializable
{
    /**
     * Clones this instance and returns the new object created
     * @return the cloned object
     * @throws CloneNotSupportedException  unclonable for some reason
     */
    Object clone() throws CloneNotSupportedException;

    /**
     * The command to be used to mount the device
     * 
     * @param mountPoint the device mount point
     * 
     * @return the command to execute
     */
    String getMountCommand(String mountPoint);

    /**
     * Used to set the Mount command that this interface should
     * return
     * 
     * @param mountCommand the command to execute
     */
    void setMountCommand(String mountCommand);

    /**
     * The command to be used to unmount the device
     * 
     * @param mountPoint the device mount point
     * 
     * @return the command to execute
     */
    String getUnmountCommand(String mountPoint);

    /**
     * set the unmountCommand that is used with this
     * implementation
     * @param unmountCommand the command to run
     * to unmount the device
     * 
     */
    void setUnmountCommand(String unmountCommand);

    /**
     * The command to be used to determine the amount of free space that
     * is currently available.  It is expected that this will consist of an
     * executeable command in order to query the amount
     * of space left on the device. The command should use {0} to identify
     * the mount point that should be queried.
     * @param mountPoint the device mount point
     * 
     * @return the command to be executed
     * @see java.text.MessageFormat
     */
    String getFreeSpaceCommand(String mountPoint);

    /**
     * Set the command to be returned that will enable the free
     * space to be queried.
     * @param freeSpaceCommand the command to be returned for the
     * free space operations.
     */
    void setFreeSpaceCommand(String freeSpaceCommand);

    /**
     * The command to be used to determine whether the device is
     * currently mounted, generally an external 
     * executable in order to determine whether
     * or not the device is mounted.  The command should use {0} to 
     * identify the mount point that should be queried.
     * @param mountPoint the device mount point
     * 
     * @return the command to be executed
     * @see java.text.MessageFormat
     */
    String getIsMountedCommand(String mountPoint);

    /**
     * Set the command to be returned that will enable
     * the query of whether a device is mounted.
     * @param isMountedCommand the command to be returned for
     * the mount query operation.
     */
    void setIsMountedCommand(String isMountedCommand);

    /**
     * The command to be used to determine the capacity of the
     * device identified by the mount point.  The command should use
     * {0} to identify the mount point that should be queried.
     * @param mountPoint the device mount point
     * 
     * @return the command to be executed
     * @see java.text.MessageFormat
     */
    String getCapacityCommand(String mountPoint);

    /**
     * Set the capacityCommand that this command should return,
     *  the mountPoint will be replaced when this command is executed
     * 
     * @param capacityCommand  the command to execute
     */
    void setCapacityCommand(String capacityCommand);

    /**
     * Return the name of these mountable operations
     * @return returned the name.
     */
    String getName();

    /**
     * Set the name of the mountable operations to either
     * an actual name, or some indication of the mountable operations
     * @param name The name to set.
     */
    void setName(String name);

    /**
     * Discover the commands that this implemntation requires
     * in order to provide the functionality that is required.
     */
    void discoverCommands();
}
