package tcdc.common.beans.device.local;

import tcdc.common.beans.device.FileOrDirectory;

/**
 * The RemovableFileOrDirectory interface is created to add
 * functionality to the basic FileOrDirectory interface for
 * entries that live on a mountable device.
 */
public interface RemovableFileOrDirectory extends FileOrDirectory
{
    /**
     * Return the mountable device that is used to hold this entry
     *  
     * @return the mountable device holding this entry
     */
    public MountableDevice getMountableDevice();
}
