/*
 * Models a CD-ROM as a mount point paired with a temporary update-path directory where content is
 * collected before it is burned. Path lookups check the update-path counterpart of a mount-point
 * path first and fall back to the mount point. When a volume completes and the update directory is
 * not empty, the content is burned through a CDWriter if the operation succeeded, and then
 * cleared. Clearing also resets free space to the disc capacity and re-registers this device's
 * file factory. The update path is created in the constructor, rebuilt lazily if it is null,
 * registered with the device factory under its URI, and expired from the cache on finalize.
 */
package tcdc.common.beans.device.local.cdrom;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.beans.device.DeviceFeedback;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.beans.device.local.RemovableDeviceImpl;
import tcdc.common.exception.CancelledException;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CommonRuntimeException;
import tcdc.common.exception.FindException;
import tcdc.common.exception.RemovableException;
import tcdc.common.factory.DeviceFactoryCache;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.FileOrDirectoryFactory;
import tcdc.common.factory.InformationProviderFactory;
import tcdc.common.factory.URIFactory;

public class CDROMDeviceImpl extends RemovableDeviceImpl implements CDROMDevice
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(CDROMDeviceImpl.class);

    /**
     * Assigned by setupUpdatePath and set to null by finalize; getUpdatePath recreates it when it
     * is null.
     */
    private Directory            updatePath            = null;
    /**
     * A running count rather than a disk query: it is reset to the descriptor capacity at setup
     * and after clearing, and changed through addToFreeSpace.
     */
    private long                 freeSpace;

    /**
     * Transient, so after deserialization the writer is rebuilt on demand by getCDWriter, the
     * cache is null, and every cache.expire call is skipped.
     */
    private transient CDWriter          writer;
    private transient DeviceFactoryCache cache;

    /**
     * The cache may be null; setupUpdatePath runs after super so that the descriptor capacity it
     * reads is already available.
     */
    public CDROMDeviceImpl(DeviceFactoryCache cache, CDROMDescriptor desc)
        throws CommonException
    {
        super(desc);
        this.cache = cache;
        setupUpdatePath();
    }

    /**
     * On garbage collection, expires the update path's cache entry, deletes its directory tree and
     * nulls the field; any failure is logged as a warning instead of propagating.
     */
    public void finalize()
    {
        try
        {
            log.info("Cleaning up update path for " + this);
            if (cache != null)
            {
                cache.expire(getURIForUpdatePath());
            }
            if (log.isDebugEnabled())
            {
                log.debug(MessageFormat.format("finializing: removing files in update directory {0}", getUpdatePath()));
            }
            getUpdatePath().recursiveRemove();
            updatePath = null;
        }
        catch (Exception de)
        {
            log.warn(MessageFormat.format("Unable to remove directory {0}, {1}", updatePath.getFullName(), de
                    .getMessage()), de);
        }
    }

    public long getFreeSpace() throws CommonException
    {
        return freeSpace;
    }

    public CDROMDescriptor getCDDeviceDescriptor()
    {
        // The cast depends on the descriptor handed to the constructor being a CDROMDescriptor.
        return (CDROMDescriptor) getDescriptor();
    }

    /**
     * Same lookup as findFileNamedByPath, except that a null result becomes a FindException.
     */
    public File getFileNamedByPath(String pathName) throws FindException
    {
        File result = findFileNamedByPath(pathName);
        if (result == null)
        {
            throw new FindException(MessageFormat.format("Unable to find file {0} on device {1}", pathName, getRoot()));
        }
        else
        {
            return result;
        }

    }

    /**
     * The update-path copy takes precedence: the mount-point path is translated into its
     * update-path equivalent and checked on disk first, then the original path is checked, and
     * null is returned if neither exists. Factory failures are rethrown unchecked.
     */
    public File findFileNamedByPath(String pathName)
    {
    	String updateCandidate = fromMountPointPathToUpdatePath(pathName);
        try
        {
            java.io.File theFile = new java.io.File(updateCandidate);
            if (theFile.exists())
            {
                return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(updateCandidate);
            }
            else
            {
                theFile = new java.io.File(pathName);
                if (theFile.exists())
                {
                    return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(pathName);
                }
                else
                {
                    return null;
                }
            }
        }
        catch (FactoryException fe)
        {
            throw new CommonRuntimeException(fe.getMessage());
        }
    }

    /**
     * Same precedence as findFileNamedByPath, but it checks only the disk and never creates
     * factory objects.
     */
    public boolean getDoesPathExist(String fullPath)
    {
    	String updateCandidate = fromMountPointPathToUpdatePath(fullPath);
        java.io.File theFile = new java.io.File(updateCandidate);
        if (theFile.exists())
        {
            return true;
        }
        else
        {
            theFile = new java.io.File(fullPath);
            return theFile.exists();
        }
    }

    /**
     * The checked setup failure is wrapped in a RuntimeException so callers such as toString and
     * the path translators need not declare it.
     */
    public Directory getUpdatePath()
    {
        if (updatePath == null)
        {
            try
            {
                setupUpdatePath();
            }
            catch (CommonException e)
            {
                throw new RuntimeException("Unable to setup the update path for the CDROM", e);
            }
        }
        return updatePath;
    }
    
    /**
     * Uses the device root as origin and the update path as destination;
     * fromUpdatePathToMountPoint swaps the two to reverse the mapping.
     */
    public String fromMountPointPathToUpdatePath(String mountPointPath)
    {
    	String originPath      = getRoot().getFullName();
    	String destinationPath = getUpdatePath().getFullName();
    	return JavaFileOperations.translateFromOriginToDestination(originPath, destinationPath, mountPointPath, getSeparator());
    }

    public String fromUpdatePathToMountPoint(String updatePathPath)
    {
    	String destination = getRoot().getFullName();
    	String origin      = getUpdatePath().getFullName();
    	return JavaFileOperations.translateFromOriginToDestination(origin, destination, updatePathPath, getSeparator());
    }
    
    public void finishedWithDevice(boolean operationCompletedOK, DeviceFeedback feedback) throws CommonException
    {
        volumeCompleted(operationCompletedOK, feedback);
    }

    /**
     * An empty update path leaves everything untouched, including freeSpace. Content is burned
     * only on success but is cleared in either case, so a failed operation discards it. If burning
     * throws, the exception propagates before removeUpdatePathContent runs.
     */
    public void volumeCompleted(boolean completedOK, DeviceFeedback feedback) throws RemovableException
    {
        if (!isUpdatePathEmpty())
        {
            if (completedOK)
            {
                burnCDFromUpdatePath(feedback);
            }
            if(feedback != null)
            {
                // Feedback is optional; a null value only suppresses the progress message.
                feedback.message("Cleaning up ...", 0);
            }
            removeUpdatePathContent();
        }
        // else nothing to do
    }

    /**
     * Holds the lock of the device factory object while the cache entry is expired, the contents
     * are deleted and the factory registration is restored.
     */
    private void removeUpdatePathContent() throws RemovableException
    {
        synchronized (FactoryFactory.getDeviceFactory())
        {
            try
            {
                try
                {
                    if (cache != null)
                    {
                        cache.expire(getURIForUpdatePath());
                    }
                }
                catch (Exception e)
                {
                    throw new RemovableException("Unable to remove the update path, could not deregister the file or diretory factory", e);
                }

                try
                {
                    Collection updateDirContents = getUpdatePath().getDirectoryContents();
                    Iterator updateDirIter = updateDirContents.iterator();
                    while (updateDirIter.hasNext())
                    {
                        FileOrDirectory entry = (FileOrDirectory) updateDirIter.next();
                        // Entries that no longer exist on disk are skipped, and directories are
                        // removed recursively.
                        if (entry.exists())
                        {
                            if (entry.isDirectory())
                            {
                                entry.recursiveRemove();
                            }
                            else
                            {
                                entry.remove();
                            }
                        }
                    }
                    // Leftover content is only logged, and free space is still reset to full
                    // capacity afterwards.
                    if (!getUpdatePath().isEmpty())
                    {
                        log.error(MessageFormat.format("Error - update directory {0} is not empty after a volumeCompleted", getUpdatePath()));
                    }
                    freeSpace = getCDDeviceDescriptor().getCapacityInBytes();
                }
                catch (CommonException ce)
                {
                    throw new RemovableException(MessageFormat.format("Error erasing contents of the update directory {1}, after volume write for device at {0}", this, getUpdatePath()), ce);
                }
            }finally
            {
                // Runs even when expiry or deletion failed, so the update path keeps its factory;
                // an exception thrown here replaces any exception from the try block.
                try
                {
                    FactoryFactory.getDeviceFactory().addFileOrDirectoryFactory(getURIForUpdatePath(), getFileOrDirectoryFactory());
                }
                catch (Exception e)
                {
                    throw new RemovableException("Remove the update path, but unable to reinstate the file or directory factory", e);
                }
            }
        }
    }

    /**
     * Only CancelledException is translated into a RemovableException, and the writer's feedback
     * is passed through unchanged.
     */
    protected void burnCDFromUpdatePath(DeviceFeedback feedback) throws RemovableException
    {
        try
        {
            // getCDWriter() supplies a default writer when none was set.
            getCDWriter().writeCD(feedback);
        }
        catch (CancelledException ce)
        {
            throw new RemovableException(MessageFormat.format("Unable to complete volume, operation cancelled: {0}", ce.getMessage()));
        }
    }

    public void setCDWriter(CDWriter writer)
    {
        this.writer = writer;
    }

    /**
     * Creates a default writer bound to this device on first use; after setCDWriter(null), the
     * next call creates a fresh default.
     */
    public CDWriter getCDWriter()
    {
        if (writer == null)
        {
            writer = new CDWriter(this);
        }
        return writer;
    }

    /**
     * Failure to query the directory is reported as a RemovableException rather than assumed to
     * mean empty.
     */
    private boolean isUpdatePathEmpty() throws RemovableException
    {
        boolean isUpdatePathEmpty = true;
        try
        {
            isUpdatePathEmpty = getUpdatePath().isEmpty();
        }
        catch (CommonException ce)
        {
            throw new RemovableException("Cannot perform volumeCompleted(), unable to find out if the update path is empty", ce);
        }
        return isUpdatePathEmpty;
    }

    /**
     * Created once and reused, so setup and re-registration both register the same factory
     * instance under the update path's URI.
     */
    public FileOrDirectoryFactory getFileOrDirectoryFactory()
    {
        if (fileOrDirectoryFactory == null)
        {
            fileOrDirectoryFactory = new CDROMFileOrDirectoryFactory(this);
        }
        return fileOrDirectoryFactory;
    }

    public String toString()
    {
        return getCDDeviceDescriptor().getMountPoint() + " (update dir of: " + getUpdatePath() + ")";
    }

    /**
     * Package-private and unbounded: a negative value lowers the count, and nothing caps it at the
     * capacity.
     */
    void addToFreeSpace(long value)
    {
        this.freeSpace += value;
    }

    /**
     * Resolves the configured temporary directory, creates a unique subdirectory, registers this
     * device's factory under its URI, marks it for deletion on exit and resets free space.
     * updatePath must be assigned before getURIForUpdatePath and the debug toString run, because
     * both call getUpdatePath, which would otherwise re-enter this method.
     */
    private void setupUpdatePath() throws CommonException
    {
        String temporaryDirectoryName = InformationProviderFactory.getInstance().getFactoryInformationProvider().getTemporaryDirectoryName();
        if (temporaryDirectoryName == null)
        {
            throw new CommonException("Unable to create temporary dircetory for the update path, the temporary directory location is null");
        }
        Directory tempDir = FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(temporaryDirectoryName);
        if (tempDir == null)
        {
            throw new CommonException("Unable to create temporary directory for update path, the factory returned null for the location: " + temporaryDirectoryName);
        }
        updatePath = JavaFileOperations.createTemporaryDirectory(tempDir);
        if (log.isDebugEnabled())
        {
            log.debug("Setting up date path for " + this);
        }
        try
        {
            FactoryFactory.getDeviceFactory().addFileOrDirectoryFactory(getURIForUpdatePath(), getFileOrDirectoryFactory());
        }
        catch (Exception e)
        {
            throw new CommonException("Unable to register the update path with the device factory", e);
        }
        updatePath.deleteOnExit();
        freeSpace = getCDDeviceDescriptor().getCapacityInBytes();
    }

    /**
     * The same URI keys both the cache expiry and the factory registration, so both always refer
     * to the current update path.
     */
    private URI getURIForUpdatePath() throws MalformedURLException, URISyntaxException
    {
        return URIFactory.getFactory().constructURIForPath(getUpdatePath().getFullName());
    }
    
}
