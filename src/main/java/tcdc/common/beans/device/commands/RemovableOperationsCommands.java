package tcdc.common.beans.device.commands;

import tcdc.common.beans.descriptor.TestException;

/**
 * This interface has been provided in order to define the types
 * of commands that are required to support the operations of a
 * <code>RemovableDevice</code> rather than a mountable device
 * because these items would not exist on a mountable device.
 */
public interface RemovableOperationsCommands extends
    MountableOperationsCommands
{
    /**
     * The command to be used to eject the removable mounted device
     * 
     * @param mountPoint
     *            the device mount point
     * 
     * @return the command to execute
     */
    String getEjectCommand(String mountPoint);

    /**
     * Set the ejectCommand to be returned by this interface
     * 
     * @param ejectCommand
     *            the command to execute
     */
    void setEjectCommand(String ejectCommand);

    /**
     * This method is provided in order to enable these items to
     * be checked to ensure that we have the commands defined and
     * that they exist on the platform.
     * 
     * @throws TestException
     *             upon command failure
     */
    void test() throws TestException;
}
