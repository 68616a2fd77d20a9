/*
 * Presents one file or directory on a CD-ROM device as an overlay of the read-only mount point and
 * a writable update directory, and keeps the device's free-space count in step with changes.
 * isOnCDROM decides which side an entry is on, and every mutating method either refuses entries on
 * the CD or first copies them into the update directory through moveObjectToUpdateDirectory. That
 * method then points this object's delegate at the update copy. Lookups check the update directory
 * before the CD, and names of update entries are reported in mount point form. Free space is
 * raised on remove and truncate and lowered on every write through CDROMFileOutputStream.
 */
package tcdc.common.beans.device.local.cdrom;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.Entry;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.FileOrDirectoryImpl;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.local.MountableDevice;
import tcdc.common.beans.device.local.RemovableFileOrDirectoryImpl;
import tcdc.common.beans.device.local.fixed.FixedFileOrDirectory;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CommonRuntimeException;
import tcdc.common.exception.CopyException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.RemovableException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.util.StringUtilities;

public class CDROMFileOrDirectoryImpl extends RemovableFileOrDirectoryImpl implements CDROMFileOrDirectory {
    private static final long serialVersionUID = 1L;

    /** The Log4J logger */
    private static final Logger log = Logger.getLogger(CDROMFileOrDirectoryImpl.class);

    /** Constructor */
    public CDROMFileOrDirectoryImpl(MountableDevice onDevice, String name) {
        super(onDevice,name);
        log.debug("Just created CDROMFileOrDirectoryImpl pointing to file: " + name);
    }

    /** 
     * Determines if this file or directory
     * is part of the CD mount point or has been modified and is located
     * in the temporary update directory.
     * @return true if this is a file on the CD media, returns
     *      false if the file has been modified or is otherwise created
     *      in the update directory
     */
    protected boolean isOnCDROM() {
        // Uses super.getFullName rather than the override, because the override maps update paths
        // back to the mount point and would make every entry look as if it were on the CD.
        String descriptorMountPoint = getCDROMDevice().getCDDeviceDescriptor().getMountPoint();
        return StringUtilities.stringStartsWith(super.getFullName(),descriptorMountPoint);
    }

    public CDROMDevice getCDROMDevice() {
        return (CDROMDevice)super.getDevice();
    }

    private CDROMDeviceImpl getCDROMDeviceImpl() {
        return (CDROMDeviceImpl)super.getDevice();
    }

    protected Device getUpdateDirDevice() {
        return getCDROMDevice().getUpdatePath().getDevice();
    }

    private void readOnlyCheck(String operationName) throws RemovableException {
        if (isOnCDROM()) {
            throw new RemovableException(MessageFormat.format("Unable to perform {0} on {1} as the file resides on read only media",
                                                                                            new Object[]{operationName, this}));
        }
    }

    public void remove() throws CommonException {
        readOnlyCheck("remove");
        // The length is read before removal because the file is gone afterwards; that many bytes
        // are then credited back to the device's free space.
        long fileLength = getDelegate().length();
        super.remove();
        getCDROMDeviceImpl().addToFreeSpace(fileLength);
    }

    public void deleteOnExit() throws CommonException {
        readOnlyCheck("deleteOnExit");
        super.deleteOnExit();
    }

    public String getFullName() {
        String fullName = super.getFullName();
        // Entries held in the update directory report the name they would have on the CD, so
        // callers see one namespace whichever side holds the data.
        return isOnCDROM() ? fullName : getCDROMDeviceImpl().fromUpdatePathToMountPoint(fullName);
    }

    public Directory createDirectoryInDirectory(String name) throws CreateException {
        File directory = new File(getDelegate(),name);
        String fullDirectoryPathName = directory.getAbsolutePath();
        log.debug("Creating directory " + fullDirectoryPathName + " within " + getDelegate().getAbsolutePath());
        try {
            // A new directory under a CD directory cannot go on the media, so its path is
            // translated to the matching place in the update directory; a parent already in the
            // update directory needs no translation.
            if (isOnCDROM()) {
                log.debug("Directory in which this is being created is on the CDROM mount path");
                fullDirectoryPathName = getCDROMDeviceImpl().fromMountPointPathToUpdatePath(fullDirectoryPathName);
                log.debug("Directory has been translated to " + fullDirectoryPathName);
            }

            // Creation goes through the update path root with the part of the path below it, and
            // the result is fetched again from the device factory so the caller gets the device's
            // own implementation for that path.
            String relativePart = JavaFileOperations.getPathRelativeTo(getCDROMDevice().getUpdatePath(),fullDirectoryPathName);
            getCDROMDevice().getUpdatePath().createDirectoryInDirectory(relativePart);
            log.debug("Getting implementation for " + fullDirectoryPathName);
            return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(fullDirectoryPathName);
        } catch (CommonException ce) {
            throw new CreateException(MessageFormat.format("Unable to create directory {0} in directory {1}",
                                                                            new Object[]{name,this}),ce);
        }
    }

    public tcdc.common.beans.device.File createFileInDirectory(String name) throws CreateException {
        String fullFilePathName = new File(getDelegate(),name).getAbsolutePath();
        try {
            File realFile;
            // For a parent on the CD the target is moved to the update directory, and its parent
            // directory there is created first if missing, since the update tree may not yet
            // mirror the CD tree.
            if (isOnCDROM()) {
                fullFilePathName = getCDROMDeviceImpl().fromMountPointPathToUpdatePath(fullFilePathName);
                realFile = new File(fullFilePathName);
                if (!getUpdateDirDevice().getDoesPathExist(realFile.getParent()))
                    getCDROMDevice().getUpdatePath().getDevice().ensureDirectoryExists(realFile.getParent());
            } else {
                realFile = new File(fullFilePathName);
            }
            // An existing file is truncated by deleting it, and its old length is returned to free
            // space before the delete is attempted.
            if (realFile.exists()) {
                getCDROMDeviceImpl().addToFreeSpace(realFile.length());
                if (!realFile.delete()) {
                    throw new CreateException(MessageFormat.format("Unable to create new file {0} in directory {1}. {2}",
                                                                    new Object[]{name,this,"cannot delete() file to truncate it"}));
                }
            }
            createFileDoCreate(realFile);
            return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(realFile.getAbsolutePath());
        } catch (CommonException ce) {
            throw new CreateException(MessageFormat.format("Unable to create file {0} in directory {1}",
                                                                new Object[]{name,this}),ce);
        }
    }

    public boolean exists(String fileName) throws FileOpException {
        // True if the update device reports the name as an existing path, or if it exists under
        // this entry's own directory.
        return getUpdateDirDevice().getDoesPathExist(fileName) || new File(getDelegate(),fileName).exists();
    }

    public Directory findDirectoryNamed(String name) {
        // An empty name means the update root itself; a null name goes on to the normal lookups.
        if ((name != null) && (name.equals("")))
            return getCDROMDevice().getUpdatePath();
        // The update directory is searched first, so a modified copy there takes precedence over
        // the entry on the CD.
        Directory tmp = getCDROMDevice().getUpdatePath().findDirectoryNamed(name);
        if (tmp != null) {
            // Note there is some deep meaning here. The directory above will be
            // a FixedFileOrDirectory, we need to go to the CDROMDevice and get 
            // it back as a CDROMFileOrDirectoryImpl
            try {
                return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(tmp.getFullName());
            } catch (FactoryException fe) {
                throw new CommonRuntimeException(fe.getMessage());
            }
        }
        // Falls back to the inherited entry lookup; anything that is not a plain file is returned
        // as a directory, and a missing entry or a plain file gives null.
        File entry = findEntryNamed(name);
        if ((entry != null) && (!entry.isFile())) {
            try {
                return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(entry.getAbsolutePath());
            } catch (FactoryException fe) {
                throw new CommonRuntimeException(fe.getMessage());
            }
        } else
            return null;
    }

    public tcdc.common.beans.device.File findFileNamed(String name) {
        // The path is built from the mount point view of this directory plus the device separator,
        // so the device can resolve it on either side.
        String mountedPathName = getFullName() + getDevice().getSeparator() + name;
        tcdc.common.beans.device.File foundFile = getCDROMDeviceImpl().findFileNamedByPath(mountedPathName);
        if (foundFile != null)
            return foundFile;

        File entry = findEntryNamed(name);
        if ((entry != null) && (!entry.isDirectory())) {
            try {
                return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(entry.getAbsolutePath());
            } catch (FactoryException fe) {
                throw new CommonRuntimeException(fe.getMessage());
            }
        } else
            return null;
    }

    public tcdc.common.beans.device.File getFileNamed(String name) throws CommonException {
        tcdc.common.beans.device.File returnFile = findFileNamed(name);
        if (returnFile == null) {
            throw new CommonException(MessageFormat.format("Unable to find file {0} on the CD media, or within the update directory",
                                                                        new Object[]{name}));
        }
        return returnFile;
    }

    public Directory getDirectoryNamed(String name) throws CommonException {
        // Only the inherited lookup under this entry's delegate is used here; a missing entry and
        // an entry that is a plain file each add their own reason to the exception message.
        File entry = findEntryNamed(name);
        String err = null;
        if (entry == null) {
            err = "It does not exist";
        } else if (entry.isFile()) {
            err = "The named entry is a file, not a directory";
        }
        if (err != null) {
            throw new CommonException(MessageFormat.format("Unable to directory {0} withing directory {1}. {2}",
                new Object[]{name,getDelegate().getName(),err}));
        }
        return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(entry.getAbsolutePath()); 
    }

    @SuppressWarnings("unchecked")
	public Collection<FileOrDirectory> getDirectoryContents() throws CommonException {
        // Mounting is done first so the mount point path can be listed below.
        getCDROMDeviceImpl().autoMount();
        // The path that is defined as a member of this class is NOT necessarily
        // the path that will be the directory ... this object may be the update
        // directory ... so here we want to ensure that we use the paths as they
        // are supposed to be used.
        String updatePathLocation;
        String cdromPathLocation;
        // Both locations are derived whichever side this object sits on, so a directory's listing
        // covers both its update copy and its CD original.
        if (!isOnCDROM()) {
            updatePathLocation = super.getFullName();
            cdromPathLocation = getCDROMDeviceImpl().fromUpdatePathToMountPoint(updatePathLocation);
        } else {
            updatePathLocation = getCDROMDeviceImpl().fromMountPointPathToUpdatePath(getFullName());
            cdromPathLocation = getFullName();
        }
        // create the contents of the directory
        Collection<FileOrDirectory> updateDirContents = new ArrayList<FileOrDirectory>();
        // Update directory entries come first and CD entries are appended to the same list; if
        // neither location exists the list is empty.
        if (new File(updatePathLocation).exists())
            updateDirContents = createDirectoryContentsCollection(updatePathLocation);
        if (new File(cdromPathLocation).exists())
            updateDirContents.addAll(createDirectoryContentsCollection(cdromPathLocation));
        return updateDirContents;
    }

    public boolean isEmpty() {
        // listFiles gives null for a missing path or a non-directory, which counts as zero here,
        // so a directory absent from one side is judged only by the other.
        String updateDirPath = getCDROMDeviceImpl().fromMountPointPathToUpdatePath(getFullName());
        File[] cdromFiles = new File(getFullName()).listFiles();
        File[] updateDirFiles = new File(updateDirPath).listFiles();
        int fileCount = 0;
        if (cdromFiles != null)
            fileCount += cdromFiles.length;
        if (updateDirFiles != null)
            fileCount += updateDirFiles.length;
        return (fileCount == 0);
    }

    public void recursiveRemove() throws CommonException {
        readOnlyCheck("recursiveRemove");
        super.recursiveRemove();
    }

    public tcdc.common.beans.device.File moveTo(Directory dir,String newName) throws CommonException {
        // Moving is refused outright for CD entries, unlike rename and the write methods, which
        // copy the entry into the update directory first.
        if (isOnCDROM())
            throw new CopyException(MessageFormat.format("Unable to move file {0} to {1}, this file resides on read only media",
                                                                        new Object[]{getName(),dir.getName()}));
        return super.moveTo(dir, newName);
    }

    public void setFileAttributes(Attributes other) throws CommonException {
        // Attributes cannot change on read-only media, so the entry is moved to the update
        // directory with its data first.
        if (isOnCDROM()) moveObjectToUpdateDirectory(true);
        super.setFileAttributes(other);
    }

    public OutputStream getWriteStream() throws CommonException {
        // false is passed because the raw write stream replaces the content, so only an empty file
        // needs to exist in the update directory.
        if (isOnCDROM()) moveObjectToUpdateDirectory(false);
        return new CDROMFileOutputStream(super.getRawWriteStream());
    }

    public OutputStream getAppendStream() throws CommonException {
        // Appending keeps the content, so the CD data is copied into the update directory first.
        if (isOnCDROM()) moveObjectToUpdateDirectory(true);
        // Wrapping the stream makes every write lower the device's free space.
        return new CDROMFileOutputStream(super.getAppendStream());
    }

    public OutputStream getAppendStream(long length) throws CommonException {
        if (isOnCDROM()) moveObjectToUpdateDirectory(true);
        return new CDROMFileOutputStream(super.getAppendStream(length));
    }

    public Entry rename(String newName) throws CommonException {
        // The entry is moved into the update directory before checkIsFile runs, so a CD entry is
        // copied over even when the check then rejects it.
        if (isOnCDROM()) moveObjectToUpdateDirectory(true);
        checkIsFile("rename");
        return super.rename(newName);
    }

    protected void moveObjectToUpdateDirectory(boolean copyObjectData) throws CommonException {
        // The root has no parent to be placed under in the update directory.
        if (equals(getDevice().getRoot()))
            throw new CommonException("Cant move root into temp dir");
        if (!isOnCDROM()) throw new CommonException("Unable to move object to update directory, it's not on the CD media!!");
        // Step one, find or create the file or directory at the update path
        // where this file should be located.
        String updatePathFileName = getCDROMDeviceImpl().fromMountPointPathToUpdatePath(getFullName());
        // Worked example: update path "/upd/a/b.txt" with name "b.txt" gives "/upd/a/"; with an
        // update root of "/upd", the part relative to it is "/a/".
        String directoryAtUpdatePath = updatePathFileName.substring(0,updatePathFileName.length() - getName().length());
        String relativeToUpdatePath = directoryAtUpdatePath.substring(getCDROMDevice().getUpdatePath().getFullName().length());
        // The parent directory inside the update tree is reused when present and created
        // otherwise.
        Directory toDir = getCDROMDevice().getUpdatePath().findDirectoryNamed(relativeToUpdatePath);
        if (toDir == null) {
            toDir = getCDROMDevice().getUpdatePath().createDirectoryInDirectory(relativeToUpdatePath);
        }
        // Step two, copy the actual data from the files
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Moving object {0} to update directory {1}. Copying file={2}",
                                                                new Object[]{this,toDir, new Boolean(copyObjectData)}));
        }
        // An existing update copy is kept rather than replaced by the CD data or an empty file.
        if (copyObjectData && !new File(updatePathFileName).exists()) {
            copyTo(toDir);    
        } else {
            // Without data copying, only an empty file is created, and only when no update copy
            // exists yet.
            if (!new File(updatePathFileName).exists())
                toDir.createFileInDirectory(getName());
        }

        // Step three, set this objects delegate to the same thing as the
        // file it represents in the temp directory, this should break it
        // from the cdrom disk
        tcdc.common.beans.device.File fileObj = getUpdateDirDevice().getFileNamedByPath(updatePathFileName);
        // Only FileOrDirectoryImpl exposes a delegate that can be shared, so any other
        // implementation from the update device is reported as an error.
        if (fileObj instanceof FileOrDirectoryImpl) {
            // From here this object reads and writes the update copy rather than the file on the
            // CD.
            setDelegate(((FileOrDirectoryImpl)fileObj).getDelegate());
        } else {
            throw new CommonException(MessageFormat.format("Unable to move file {0} to the update directory as {1}. "
                                                              + "The class of the implementation of the update "
                                                              + "directory is not what I expected, it's a {2} "
                                                              + "instead of a {3}",
                                                              new Object[]{this,
                                                                           updatePathFileName,
                                                                           fileObj.getClass().getName(),
                                                                           FixedFileOrDirectory.class.getName()}));
        }
    }

    /**
     * Output stream that charges every write against the CD device's free space; for example,
     * writing 512 bytes lowers free space by 512.
     */
    protected class CDROMFileOutputStream extends RemovableFileOutputStream {
        public CDROMFileOutputStream(OutputStream delegate) {
            super(delegate);
        }

        protected void doWriteBytes(byte[] data,int offset,int length) throws IOException {
            // The negative length turns the free space credit into a charge, made before the bytes
            // are passed on.
            getCDROMDeviceImpl().addToFreeSpace(-length);
            super.doWriteBytes(data,offset,length);
        }
    }

    /**
     * Shows the raw path rather than the mount point form, and tags update directory entries with
     * the update root so the two sides can be told apart.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.getFullName());
        if (!isOnCDROM())
            buffer.append("[rooted at " + getCDROMDeviceImpl().getUpdatePath().getFullName() + "]");
        return buffer.toString();
    }
}
