package tcdc.common.beans.device.commands;

import java.io.File;
import java.text.MessageFormat;

import tcdc.common.beans.CompareHelper;
import tcdc.common.beans.descriptor.TestException;
import tcdc.common.beans.device.JavaFileOperations;

/**
 * This implementation of the commands interfaces holds command
 * templates and locates the platform commands with the help of
 * JavaFileOperations.
 * 
 */
public class JavaOperationsCommands implements
    RemovableOperationsCommands
{

    private static final long serialVersionUID = 1L;

    /**
     * 
     * @see
     * tcdc.common.beans.device.commands.MountableOperationsCommands#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * This method returns the ejectCommand with the mountPoint
     * replaced in the command template.
     * 
     * @param mountPoint
     *            the mountPoint to be used in the returned command
     * 
     * @return the command to be executed
     * 
     * @see
     * tcdc.common.beans.device.commands.RemovableOperationsCommands#getEjectCommand(java.lang.String)
     */
    public String getEjectCommand(String mountPoint)
    {
        // The mount point replaces {0} in the template, so "/bin/eject {0}" with "/media/cd" gives
        // "/bin/eject /media/cd". MessageFormat treats single quotes in a template as quoting, so
        // a literal quote must be written as two.
        return MessageFormat.format(ejectCommand, new Object[]
        {
            mountPoint
        });
    }

    /**
     * Set the command template to be used for eject commands
     * 
     * @param aEjectCommand
     *            the command to be used for the eject operation
     * 
     */
    public void setEjectCommand(String aEjectCommand)
    {
        ejectCommand = aEjectCommand;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof JavaOperationsCommands))
        {
            return false;
        }

        JavaOperationsCommands other = (JavaOperationsCommands) object;

        // Every template and the name take part, and a null field matches only a null field.
        return (CompareHelper.safeEquals(capacityCommand,
            other.capacityCommand)
            && CompareHelper.safeEquals(ejectCommand,
                other.ejectCommand)
            && CompareHelper.safeEquals(freeSpaceCommand,
                other.freeSpaceCommand)
            && CompareHelper.safeEquals(isMountedCommand,
                other.isMountedCommand)
            && CompareHelper.safeEquals(mountCommand,
                other.mountCommand)
            && CompareHelper.safeEquals(name, other.name)
            && CompareHelper.safeEquals(unmountCommand,
                other.unmountCommand));
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int result = 0;
        result = 29 * result + (name != null ? name.hashCode() : 0);
        result =
            29
                * result
                + (capacityCommand != null ? capacityCommand
                    .hashCode() : 0);
        result =
            29 * result
                + (ejectCommand != null ? ejectCommand.hashCode()
                    : 0);
        result =
            29
                * result
                + (freeSpaceCommand != null ? freeSpaceCommand
                    .hashCode() : 0);
        result =
            29
                * result
                + (isMountedCommand != null ? isMountedCommand
                    .hashCode() : 0);
        result =
            29 * result
                + (mountCommand != null ? mountCommand.hashCode()
                    : 0);
        result =
            29
                * result
                + (unmountCommand != null ? unmountCommand
                    .hashCode() : 0);

        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The one transient buffer is cleared and refilled on each call, so the result holds only
        // this call's fields.
        if (buffer != null)
        {
            buffer.delete(0, buffer.length());
        }

        // This order gives "[name=Unknown], [capacity=Capacity Command {0}], ..." for a fresh
        // instance.
        addtoStringComponent("name", name);
        addtoStringComponent("capacity", capacityCommand);
        addtoStringComponent("ejectCommand", ejectCommand);
        addtoStringComponent("freeSpaceCommand",
            freeSpaceCommand);
        addtoStringComponent("isMountedCommand",
            isMountedCommand);
        addtoStringComponent("mountCommand", mountCommand);
        addtoStringComponent("unmountCommand", unmountCommand);

        return buffer.toString();
    }

    private void addtoStringComponent(String name,
            Object variable)
    {
        // The buffer is transient, so after deserialization it starts as null and is created here
        // on first use.
        if (buffer == null)
        {
            buffer = new StringBuffer();
        }

        // The separator goes before every entry but the first, which is recognised by the buffer
        // still being empty.
        if (buffer.length() != 0)
        {
            buffer.append(", ");
        }

        buffer.append("[");
        buffer.append(name);
        buffer.append("=");
        buffer.append(variable);
        buffer.append("]");
    }

    /**
     * This method returns the capacityCommand with the mountPoint
     * replaced in the command template.
     * 
     * @param mountPoint
     *            the mountPoint to be used in the returned
     *            command
     * 
     * @return the command to be executed
     * 
     * @see
     * tcdc.common.beans.device.commands.MountableOperationsCommands#getCapacityCommand(java.lang.String)
     */
    public String getCapacityCommand(String mountPoint)
    {
        return MessageFormat.format(capacityCommand, new Object[]
        {
            mountPoint
        });
    }

    /**
     * Set the capacityCommand that this command should return,
     * the mountPoint will be replaced when this command is
     * executed
     * 
     * @param theCapacityCommand
     *            the command to execute
     * 
     * @see
     * tcdc.common.beans.device.commands.MountableOperationsCommands#setCapacityCommand(java.lang.String)
     */
    public void setCapacityCommand(String theCapacityCommand)
    {
        capacityCommand = theCapacityCommand;
    }

    /**
     * This method returns the command with the mountPoint
     * replaced in the command template.
     * 
     * @param mountPoint
     *            the mountPoint to be used in the returned
     *            command
     * 
     * @return the command to be executed
     * 
     * @see
     * tcdc.common.beans.device.commands.MountableOperationsCommands#getFreeSpaceCommand(java.lang.String)
     */
    public String getFreeSpaceCommand(String mountPoint)
    {
        return MessageFormat.format(freeSpaceCommand, new Object[]
        {
            mountPoint
        });
    }

    /**
     * set the freeSpaceCommand that is used with this
     * implementation.
     * 
     * @param afreeSpaceCommand
     *            the command to run to get the free space of
     *            the device
     * 
     */
    public void setFreeSpaceCommand(String afreeSpaceCommand)
    {
        freeSpaceCommand = afreeSpaceCommand;
    }

    /**
     * The command to be used to determine whether the device is
     * currently mounted.
     * 
     * @param mountPoint
     *            the device mount point
     * 
     * @return the command to execute
     * 
     * @see
     * tcdc.common.beans.device.commands.MountableOperationsCommands#getIsMountedCommand(java.lang.String)
     */
    public String getIsMountedCommand(String mountPoint)
    {
        return MessageFormat.format(isMountedCommand, new Object[]
        {
            mountPoint
        });
    }

    /**
     * set the isMountedCommand that is used with this
     * implementation.
     * 
     * @param anIsMountedCommand
     *            the command to run to determine whether the
     *            device is mounted
     * 
     */
    public void setIsMountedCommand(String anIsMountedCommand)
    {
        isMountedCommand = anIsMountedCommand;
    }

    /**
     * The command to be used to mount the device
     * 
     * @param mountPoint
     *            the device mount point
     * 
     * @return the command to execute
     * 
     * @see
     * tcdc.common.beans.device.commands.MountableOperationsCommands#getMountCommand(java.lang.String)
     */
    public String getMountCommand(String mountPoint)
    {
        return MessageFormat.format(mountCommand, new Object[]
        {
            mountPoint
        });
    }

    /**
     * set the mountCommand that is used with this
     * implementation.
     * 
     * @param aMountCommand
     *            the command to run to mount the device
     * 
     */
    public void setMountCommand(String aMountCommand)
    {
        mountCommand = aMountCommand;
    }

    /**
     * The command to be used to unmount the device
     * 
     * @param mountPoint
     *            the device mount point
     * 
     * @return the command to execute
     * 
     * @see
     * tcdc.common.beans.device.commands.MountableOperationsCommands#getUnmountCommand(java.lang.String)
     */
    public String getUnmountCommand(String mountPoint)
    {
        return MessageFormat.format(unmountCommand, new Object[]
        {
            mountPoint
        });
    }

    /**
     * set the unmountCommand that is used with this
     * implementation.
     * 
     * @param aUnMountCommand
     *            the command to run to unmount the device
     * 
     */
    public void setUnmountCommand(String aUnMountCommand)
    {
        unmountCommand = aUnMountCommand;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param aNewName
     *            The name to set.
     */
    public void setName(String aNewName)
    {
        name = aNewName;
    }

    public Object getOID()
    {
        // With the default name this gives "Unknown-Command".
        return getName() + "-Command";
    }

    /**
     * @see tcdc.common.beans.device.commands.MountableOperationsCommands#discoverCommands()
     */
    public void discoverCommands()
    {
        // Discovery runs only on Unix, so elsewhere the current templates stay as they are.
        if (JavaFileOperations.isUnix())
        {
            String cmd =
                JavaFileOperations
                    .findUnixOrWindowsCommand("mount");

            // A mount, umount or eject program that is not found leaves the previous template in
            // place.
            if (cmd != null)
            {
                setMountCommand(cmd + " {0}");
            }

            cmd = JavaFileOperations.findUnixOrWindowsCommand("umount");

            if (cmd != null)
            {
                setUnmountCommand(cmd + " {0}");
            }

            cmd = JavaFileOperations.findUnixOrWindowsCommand("eject");

            if (cmd != null)
            {
                setEjectCommand(cmd + " {0}");
            }

            // A script that is not found likewise leaves the previous template in place.
            cmd = findCommand("getCapacity.pl", " capacity");

            if (cmd != null)
            {
                setCapacityCommand(cmd);
            }

            cmd = findCommand("getCapacity.pl", " free");

            if (cmd != null)
            {
                setFreeSpaceCommand(cmd);
            }

            cmd = findCommand("isMounted.pl");

            if (cmd != null)
            {
                setIsMountedCommand(cmd);
            }
        }
    }

    /**
     * Appends the argument and the mount point slot to the located path, so a script found at P
     * becomes "P capacity {0}"; returns null when nothing is found.
     */
    private String findCommand(String command, String arg)
    {
        String cmd = JavaFileOperations.findCommand(command);

        if (cmd != null)
        {
            return cmd + arg + " {0}";
        }

        return null;
    }

    private String findCommand(String command)
    {
        return findCommand(command, "");
    }

    /**
     * @see tcdc.common.beans.device.commands.RemovableOperationsCommands#test()
     */
    public void test() throws TestException
    {
        // Each template is formatted with an empty mount point, so what remains is the program
        // path followed by its fixed arguments.
        checkCommand(getCapacityCommand(""));
        checkCommand(getEjectCommand(""));
        checkCommand(getFreeSpaceCommand(""));
        checkCommand(getIsMountedCommand(""));
        checkCommand(getMountCommand(""));
        checkCommand(getUnmountCommand(""));
    }

    /**
     * Only the text before the first space is checked as a file, so a program path must not
     * contain a space. The default templates begin with a plain word such as "Unmount", so test
     * fails until real paths have been set.
     */
    private void checkCommand(String command)
            throws TestException
    {
        int firstSpace = command.indexOf(' ');

        if (firstSpace != -1)
        {
            command = command.substring(0, firstSpace);
        }

        File fileCmd = new File(command);

        if (!fileCmd.exists())
        {
            throw new TestException("The command " + command
                + " does not appear to exist on disk");
        }
    }

    /**
     * @return Returns the capacityCommand.
     */
    public String getCapacityCommand()
    {
        return capacityCommand;
    }

    /**
     * @return Returns the ejectCommand.
     */
    public String getEjectCommand()
    {
        return ejectCommand;
    }

    /**
     * @return Returns the freeSpaceCommand.
     */
    public String getFreeSpaceCommand()
    {
        return freeSpaceCommand;
    }

    /**
     * @return Returns the isMountedCommand.
     */
    public String getIsMountedCommand()
    {
        return isMountedCommand;
    }

    /**
     * @return Returns the mountCommand.
     */
    public String getMountCommand()
    {
        return mountCommand;
    }

    /**
     * @return Returns the unmountCommand.
     */
    public String getUnmountCommand()
    {
        return unmountCommand;
    }

    /**
     * These placeholders all contain {0} so that formatting works before discovery or the setters
     * replace them.
     */
    private String name = "Unknown";

    private String unmountCommand = "Unmount command {0}";

    private String ejectCommand = "Eject command {0}";

    private String capacityCommand = "Capacity Command {0}";

    private String freeSpaceCommand =
        "Free Space Command {0}";

    private String mountCommand = "Mount Command {0}";

    private String isMountedCommand =
        "Is Mounted Command {0}";

    /**
     * This is not serialized and is only scratch space for toString.
     */
    private transient StringBuffer buffer;

}
