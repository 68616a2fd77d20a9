package tcdc.common.beans.device.network;

import tcdc.common.beans.device.FileOrDirectory;

/**
 * This interface describes a file or folder on the remote filesystem.
 */
public interface FTPFileOrDirectory extends FileOrDirectory
{

}
