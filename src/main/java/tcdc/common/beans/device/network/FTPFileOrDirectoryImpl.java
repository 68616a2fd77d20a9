package tcdc.common.beans.device.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.device.AbstractFileOrDirectoryFileImpl;
import tcdc.common.beans.device.AccessDeniedException;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.Entry;
import tcdc.common.beans.device.EntryFilter;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.beans.device.attributes.AbstractAttributesImpl;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.attributes.ComparisonResult;
import tcdc.common.beans.device.attributes.LinkInfo;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FileOrDirectoryException;
import tcdc.common.exception.FindException;
import tcdc.common.exception.MethodNotImplementedException;
import tcdc.common.exception.RemoveException;
import tcdc.common.exception.RenameException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.URIFactory;

/**
 * Implementation of the file interface for FTP Files. This uses a org.apache.commons.net.ftp.FTPFile as
 * a delegate to perform many operations.<br/>
 * With respect to the File, Directory interfaces, this provides a partial implementation to the superclass with all FTP directory and file methods.
 * For the File implementation - getWriteStream and getReadStream are implemented (appending and reading from an offset aren't supported).
 * <br/>
 * Note that the FileOrDirectoryEntry entries returned from this class from true directory operations (like getDirectoryContents) are
 * obtained through the device's file or directory factory.
 *
 */
public class FTPFileOrDirectoryImpl extends AbstractFileOrDirectoryFileImpl implements FTPFileOrDirectory {
    private static final long serialVersionUID = 1;
    /**
     * Holds a reference to the FTP device
     */
    private FTPDevice device;
    /**
     * Holds a reference to the FTPFile that we are delegating to, this may be null when the delegate
     *  does not exists
     * (e.g. when we are representing the FILE /pub, instantiating any file object for /pub/file.txt will
     * lead to /pub being instantiated, but the /pub file will not exists)
     */
    private FTPFile delegate;

    /**
     * Holds the fully qualified name.<br/>
     * If delegate is null, and this is not null, then this should be assumed to be the actual full path.
     */
    private String fullPath;

    private static Logger log = Logger.getLogger(FTPFileOrDirectoryImpl.class);

    /**
     * Creates a FTPFileOrDirectoryImpl delegating to either a FTP File or FTP Directory on the supplied device
     * @param fileImplementation a FTPFile to delegate to. May be null.
     * @throws NullPointerException if the device parameter is null
     */
    public FTPFileOrDirectoryImpl(final FTPDevice device, FTPFile fileImplementation, String fullPath) {
        this.device = device;
        this.delegate = fileImplementation;
        // device is assigned first because this check reads the separator through getDevice(). A
        // null device or null fullPath fails here with NullPointerException, and a path without
        // the separator is rejected.
        if (fullPath.indexOf(getDevice().getSeparator()) == -1) {
            throw new RuntimeException("Parameters to constructor of FTPFileOrDirectoryImpl are invalid, the path " + fullPath
                    + " does not contain the required separator:" + getDevice().getSeparator());
        }
        this.fullPath = fullPath;
    }

    /**
     * The exception is unchecked, since findFileNamed throws it without declaring it. Every
     * guarded method can therefore throw it for an entry with no delegate, such as a parent
     * placeholder or an entry after remove().
     */
    private void throwExceptionIfEntryDoesNotExist() {
        if (!doesEntryHaveADelegate()) {
            throw new FTPFileDoesNotExistException();
        }
    }

    /**
     * Returns if the entry has a an FTPFile delegate
     * @return true if a delegate is present
     */
    private boolean doesEntryHaveADelegate() {
        return delegate != null;
    }

    public URI toURI() throws UnknownHostException, MalformedURLException, URISyntaxException {
        FTPDeviceDescriptor descriptor = getFTPDevice().getFTPDescriptor();
        // The URI carries scheme ftp, the user name, host, port and full path; no password is
        // passed.
        return URIFactory.getFactory().constructURIForPath(
                "ftp", descriptor.getUsername(), descriptor.getHostName(), descriptor.getPort(), getFullName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FTPFileOrDirectoryImpl)) return false;
        if (!super.equals(o)) return false;

        final FTPFileOrDirectoryImpl ftpFileOrDirectory = (FTPFileOrDirectoryImpl) o;

        // Besides the superclass check, equality compares device and full path, not the listing
        // entry, so entries built from different listings of one path are equal. hashCode mixes
        // the same fields with multiplier 29, so equal objects hash alike.
        if (device != null ? !device.equals(ftpFileOrDirectory.device) : ftpFileOrDirectory.device != null) return false;
        if (fullPath != null ? !fullPath.equals(ftpFileOrDirectory.fullPath) : ftpFileOrDirectory.fullPath != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = (device != null ? device.hashCode() : 0);
        result = 29 * result + (fullPath != null ? fullPath.hashCode() : 0);
        return result;
    }

    public Collection<FileOrDirectory> getDirectoryContents() throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        return getDirectoryContents(EntryFilter.ALL);
    }

    /**
     * The filter is applied only when the listing is fetched, and the filtered list is what gets
     * cached. Later calls for this directory receive that list whatever filter they pass, until
     * the cache entry is expired.
     */
    public Collection<FileOrDirectory> getDirectoryContents(EntryFilter filter) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        checkIsDirectory("getDirectoryContents");
        if (!getFTPDevice().getCache().cacheEntryExistsFor(this)) {
            getFTPClient(); // make sure a client is available

            try {
                if (!attemptChangeToDirectory()) {
                    throw new FileOpException("Unable to get directory content for " + (getFullName()));
                }
                Collection rfiList = constructRemoteFileInterfacesList();
                // A null list means access to the listing was denied. Nothing is stored in the
                // cache then, and the method falls through to the cache lookup below.
                if (rfiList != null) {
                    Collection<FileOrDirectory> content = filterContent(rfiList, filter);
                    getFTPDevice().getCache().setCacheContentFor(this, content);

                    return content;
                }
            } catch (Exception ioe) {
                throw new FileOpException("Unable to get directory contents for "
                        + (getFullName()), ioe);
            }
        }
        // now ignore filter
        return (Collection)getFTPDevice().getCache().getCacheEntryFor(this);
    }

    @Override
    public void doRecursiveRemoveCheck(Directory dir) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        // make sure the latest state of the directory is looked at
        if (dir instanceof FTPFileOrDirectoryImpl) {
            ((FTPFileOrDirectoryImpl)dir).getFTPDevice().getCache().expireContentAt(dir);
        }
        super.doRecursiveRemoveCheck(dir);
    }

    @Override
    public void recursiveRemove() throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        // An entry already gone from the server is skipped silently.
        if (exists()) {
            // expire the cached content before removing
            getFTPDevice().getCache().expireContentAt(this);
            super.recursiveRemove();
        }
    }

    public boolean isEmpty() throws CommonException {
        // An entry without a delegate counts as empty rather than throwing, and so does a listing
        // that was denied (null), as on a local drive.
        if (!doesEntryHaveADelegate()) return true;
        Collection<FileOrDirectory> contents = getDirectoryContents();
        return contents == null || contents.size() == 0;
    }

    public boolean exists(String fileName) {
        // An entry without a delegate contains nothing. Only files are matched, not directories.
        if (!doesEntryHaveADelegate()) return false;
        return findFileNamed(fileName) != null;
    }

    public File createFileInDirectory(String name) throws CreateException {
        throwExceptionIfEntryDoesNotExist();
        checkIsDirectory("createFileInDirectory");
        // An existing file of that name is removed first, so creating a file replaces it with an
        // empty one.
        File existingFile = findFileNamed(name);
        if (existingFile != null) {
            try {
                existingFile.remove();
                // the directory may or may not have been changed
                getFTPDevice().getCache().expireContentAt(this);
            } catch (CommonException ce) {
                throw new CreateException("Unable to create file " + name + ", the file already exists and could not be removed", ce);
            }
        }

        try {
            // STOR is sent with a relative name, so the working directory is switched first; be
            // careful to expire the content afterwards
            switchToThisFTPDir();
            getFTPClient().storeFileStream(getSafeFTPName(name)).close();
            if (!getFTPClient().completePendingCommand()) {
                throw new IOException("STOR " + name + " was refused");
            }
            getFTPDevice().getCache().expireContentAt(this);
        } catch (Exception ioe) {
            // Reading the reply needs the device client again, which can itself fail with
            // FTPException. The fallback message still keeps the original cause.
            try {
                throw new CreateException("Unable to create file " + name
                        + " in directory " + (getFullName()) + ", " + getFTPClient().getReplyString(), ioe);
            } catch (FTPException e) {
                throw new CreateException("Unable to create file " + name
                        + " in directory " + (getFullName()) + ", (error getting real FTP server response)", ioe);
            }
        }
        try {
            return getFTPDevice().getFileOrDirectoryFactory().instantiate(getFullFilename(name));
        } catch (CommonException fe) {
            throw new CreateException("Unable to instantiate a file implementation object for: " + name, fe);
        }
    }

    private String getSafeFTPName(String name) {
        return name; // names are currently passed on unchanged
    }

    /**
     * With separator "/": in "/pub", "x" gives "/pub/x"; at the root "/", it gives "/x".
     */
    private String getFullFilename(String relativeName) {
        checkIsDirectory("getFullFilename");
        String result = getFullName();
        if (!result.equalsIgnoreCase(getDevice().getSeparator())) result += getDevice().getSeparator();
        result += relativeName;
        return result;
    }

    public Directory createDirectoryInDirectory(String name) throws CreateException {
        throwExceptionIfEntryDoesNotExist();
        checkIsDirectory("createDirectoryInDirectory");

        // Both stripString modes are applied before the lookup, so the same stripped name is used
        // for findDirectoryNamed, MKD and the factory path.
        name = JavaFileOperations.stripString(name, getDevice().getSeparator(), true);
        name = JavaFileOperations.stripString(name, getDevice().getSeparator(), false);
        Directory existingDirectory = findDirectoryNamed(name);
        // An existing directory of that name is returned as it is, so repeating the call is not an
        // error.
        if (existingDirectory != null) return existingDirectory;
        try {
            // MKD is sent with a relative name, so the working directory must be switched to this
            // directory first.
            switchToThisFTPDir();
            getFTPClient().makeDirectory(getSafeFTPName(name));
            getFTPDeviceImpl().assertFTPCommandCompletedOK("MKDIR " + name);
            getFTPDevice().getCache().expireContentAt(this);
        } catch (Exception ioe) {
            throw new CreateException("Unable to create new directory "
                    + name + " within directory " + (getFullName()), ioe);
        }
        try {
            return getFTPDevice().getFileOrDirectoryFactory().instantiate (getFullFilename(name));
        } catch (FactoryException fe) {
            throw new CreateException("Unable to instantiate a directory implementation object for: " + name, fe);
        }
    }

    /**
     * CWD is sent only when the server's working directory differs from this entry's full path. A
     * null reply from PWD is treated as an error rather than guessed at.
     */
    private void switchToThisFTPDir() throws FTPException {
        try {
            String currentDir = getFTPClient().printWorkingDirectory();
            if (currentDir == null) {
                throw new FTPException("The current directory could not be established at object: " + this);
            } else if (!currentDir.equals(getFullName())
                    && !getFTPClient().changeWorkingDirectory(getSafeFTPName(getFullName()))) {
                // A refused CWD returns false rather than throwing.
                throw new FTPException("Unable to change dir to " + getFullName() + ", " + getFTPClient().getReplyString());
            }
        } catch (IOException ioe) {
            throw new FTPException("Unable to change dir to " + getFullName(), ioe);
        }
    }

    @Override
    protected void doRecursiveRemoveDirectory(Directory dir) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        super.doRecursiveRemove(dir);
        getFTPDevice().getCache().expireContentAt(this);
    }

    public File findFileNamed(String name) {
        throwExceptionIfEntryDoesNotExist();
        if (log.isDebugEnabled()) log.debug("Looking for " + name + " within " + this);
        // The labelled block lets both the end of the listing and a listing error skip straight to
        // the "not found" logging.
        searchLoop:
        {
            try {
                Collection contents = getDirectoryContents();
                if (contents != null) {
                    Iterator iter = contents.iterator();
                    while (iter.hasNext()) {
                        FileOrDirectory entry = (FileOrDirectory)iter.next();
                        if (log.isDebugEnabled()) log.debug("Does " + name + " match " + entry.getName() + " (isFile=" + entry.isFile() + ")");
                        // Names match case-insensitively, only plain files count, and the first
                        // match in listing order wins. Listing errors are logged and reported as
                        // not found, never thrown.
                        if (entry.getName().equalsIgnoreCase(name) && entry.isFile()) {
                            return entry;
                        }
                    }
                    break searchLoop;
                }
            } catch (CommonException ce) {
                log.error("Unable to find out if file " + name + " exists in " + getFullName(), ce);
                break searchLoop;
            }
        }
        if (log.isDebugEnabled()) log.debug("Did not find " + name + " in directory: " + this.getFullName());
        return null;
    }

    public File getFileNamed(String name) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        File foundFile = findFileNamed(name);
        if (foundFile == null) {
            throw new FindException("Unable to get file named: " + name + ", it does not exist");
        }
        return foundFile;
    }

    public Directory findDirectoryNamed(String name) {
        throwExceptionIfEntryDoesNotExist();
        checkIsDirectory("findDirectoryNamed");
        // A null name finds nothing. A name that is empty after stripping refers to this directory
        // itself.
        if (name == null) return null;
        name = JavaFileOperations.stripString(name, getDevice().getSeparator(), true);
        if (name.equals("")) return this;
        try {
            // A denied listing (null) finds nothing, as in findFileNamed.
            Collection contents = getDirectoryContents();
            if (contents == null) return null;
            Iterator iter = contents.iterator();
            while (iter.hasNext()) {
                FileOrDirectory entry = (FileOrDirectory)iter.next();
                if (entry.getName().equalsIgnoreCase(name) && entry.isDirectory()) {
                    return entry;
                }
            }
        } catch (CommonException ce) {
            log.error("Unable to find out if directory " + name + " exists in " + this.getFullName(), ce);
        }
        return null;
    }

    public Directory getDirectoryNamed(String name) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        Directory foundDirectory = findDirectoryNamed(name);
        if (foundDirectory == null) {
            throw new FindException("Unable to get directory named: " + name + ", it does not exist");
        }
        return foundDirectory;
    }

    public String getName() {
        // With no delegate, the name comes from the stored path, e.g. "/pub/file.txt" gives
        // "file.txt".
        if (!doesEntryHaveADelegate()) return new java.io.File(fullPath).getName();
        return delegate.getName();
    }

    public Entry rename(String newName) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        // go into the parent directory, and call rename using relative names
        String directoryPortion = getParent().getFullName();
        // The rename is done from the parent directory using relative names. The cache is expired
        // only when the server accepted the rename. The returned entry is built from the parent
        // path and the new name, with no doubled separator at the root. A refused CWD throws, so
        // no file of the same name in another directory is renamed.
        try {
            getFTPDevice().setCurrentFTPDirectory(directoryPortion);
            if (!getFTPClient().rename(getSafeFTPName(getName()) , getSafeFTPName(newName))) {
                throw new RenameException("Couldn't rename " + getName() + " to " + newName + ", " + Arrays.asList(getFTPClient().getReplyStrings()));
            } else {
                getFTPDevice().getCache().expireContentAt(this);
            }
        } catch (Exception ioe) {
            throw new RenameException("Unable to rename file "
                    + (getName()) + " to " + newName, ioe);
        }
        return  getDevice().getFileOrDirectoryFactory().instantiate((directoryPortion.endsWith(getDevice().getSeparator())
                ? directoryPortion : directoryPortion + getDevice().getSeparator()) + newName);
    }

    /**
     * Having a delegate is not taken as proof of existence; the server is asked each time whether
     * the path still exists.
     */
    public boolean exists() throws FileOpException {
        if (!doesEntryHaveADelegate()) return false;
        try {
            return getFTPDevice().getDoesPathExist(getFullName());
        } catch (CommonException ce) {
            throw new FileOpException("Error finding out if file exists on FTP host " + getFTPDevice(), ce);
        }
    }

    public String getFullName() {
        return fullPath;
    }

    public String getFullNameNoLink() {
        return getFullName();
    }

    public boolean isFile() {
        if (!doesEntryHaveADelegate()) return false;

        // have we been created as a link (and so we represent a file or a directory).
        if (delegate.isSymbolicLink()) {
            // resolve the link, and return if that is a file
            try {
                return getFTPDevice().getFileOrDirectoryFactory().instantiate(delegate.getLink()).isFile();
            } catch (FactoryException e) {
                log.error("Unable to resolve " + delegate.getLink() + " in order to work out if it's a file or not", e);
            }
        }
        // This is also reached when link resolution fails, so the answer then falls back to the
        // listing's own type.
        return delegate.isFile();
    }

    public boolean isDirectory() {
        if (!doesEntryHaveADelegate()) return false;
        // Unlike isFile, links are not resolved here; the answer comes from the listing alone.
        return delegate.isDirectory();
    }

    public Device getDevice() {
        return device;
    }

    public void deleteOnExit() throws CommonException {
        ((FTPDeviceImpl)getFTPDevice()).registerFileForDeletionOnExit(this);
    }

    public void remove() throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        try {
            connect();
            // Files are deleted by full path, while directories are removed after switching to the
            // parent.
            if (isFile()) {
                getFTPClient().deleteFile(getSafeFTPName(getFullName()));
            } else {
                getFTPDevice().setCurrentFTPDirectory(getParent().getFullName());
                getFTPClient().removeDirectory(getSafeFTPName(getFullName()));
            }
            // A refused DELE or RMD (such as of a directory that is not empty) returns false.
            getFTPDeviceImpl().assertFTPCommandCompletedOK("remove " + getFullName());
            getFTPDevice().getCache().expireContentAt(this);
            // Clearing the delegate makes later guarded calls on this object throw, and makes
            // exists() return false.
            delegate = null;
        } catch (Exception ioe) {
            throw new RemoveException("Unable to remove entry " + getFullName(), ioe);
        }
    }

    public Entry getParent() {
        // Returns null at the root. Factory failures are rethrown unchecked.
        if (!getHasParent()) return null;
        try {
            return device.getFileOrDirectoryFactory().instantiate(JavaFileOperations.getDirectoryName(fullPath, device.getSeparator()));
        } catch (Exception ex) {
            throw new RuntimeException("Unable to get the parent directory for " + fullPath, ex);
        }
    }

    @Override
    public String getRelativePathFromEntry(Entry ancestor) throws FileOrDirectoryException {
        throwExceptionIfEntryDoesNotExist();
        return super.getRelativePathFromEntry(ancestor);
    }

    public boolean getHasParent() {
        try {
            // The root is recognised by its directory name being the path itself. This check uses
            // "/" rather than the device separator.
            String parent = JavaFileOperations.getDirectoryName(fullPath, "/");
            return parent.compareTo(fullPath) != 0;
        } catch (Exception e) {
            log.error("Unable to detect if we have a parent director from " + getFullName(), e);
            return false;
        }
    }

    public void setFileAttributes(Attributes other) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        getAttributes().setTo(other);
    }

    @Override
    public long size() throws CommonException {
        if (!doesEntryHaveADelegate()) return 0;
        super.size();
        // The size comes from the listing held by the delegate. It can lag behind the server until
        // the delegate is refreshed, as FTPFileOutputStream.close() does.
        return delegate.getSize();
    }

    public OutputStream getAppendStream() throws CommonException {
        throw new CommonException ("Unsupported for FTP");
    }

    public OutputStream getAppendStream(long length) throws CommonException {
        throw new CommonException ("Unsupported for FTP");
    }

    public java.io.File getDelegate() {
        throw new RuntimeException("Unsupported for FTP");
    }

    //////////// start File
    public InputStream getReadStream(long fromPoint) throws CommonException {
        throw new CommonException("Unsupported for FTP");
    }

    public OutputStream getWriteStream() throws CommonException {
        try {
            // There is no existence check on this entry, so writing works for a file not yet on
            // the server. A missing parent directory is created first.
            String directory = JavaFileOperations.getDirectoryName(fullPath, "/");
            if (!getFTPDevice().getDoesPathExist(directory)) {
                getFTPDevice().ensureDirectoryExists(directory);
            }
            // The upload uses its own client from the device, not the shared delegate client. The
            // returned stream owns that client and hands it back when closed, or at once when the
            // call fails. A null stream means the server refused the transfer, and the server's
            // reply goes into the message.
            FTPClient writeFTPClient = getFTPDevice().getFTPClientFor(false);
            OutputStream wrappedStream;
            try {
                wrappedStream = writeFTPClient.storeFileStream(fullPath);
            } catch (IOException e) {
                getFTPDevice().returnFTPClient(writeFTPClient, false);
                throw e;
            }
            if (wrappedStream == null) {
                getFTPDevice().returnFTPClient(writeFTPClient, false);
                throw new CommonException ("Unable to get an outputstream for " + fullPath + ", most recent response wasft "
                        + writeFTPClient.getReplyString());
            }
            return new FTPFileOutputStream(writeFTPClient, wrappedStream);
        } catch (Exception ioe) {
            throw new CommonException("Unable to retrieve an OutputStream for " + fullPath, ioe);
        }
    }

    public InputStream getReadStream() throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        try {
            // The download likewise uses its own client, which goes back to the device when the
            // stream is closed or finalized, or at once when the server refuses the transfer or
            // the call fails.
            FTPClient client = getFTPDeviceImpl().getFTPClientFor(true);
            InputStream wrappedStream;
            try {
                wrappedStream = client.retrieveFileStream(fullPath);
            } catch (IOException e) {
                getFTPDeviceImpl().returnFTPClient(client, true);
                throw e;
            }
            if (wrappedStream == null) {
                getFTPDeviceImpl().returnFTPClient(client, true);
                throw new CommonException("Unable to get an inputstream for " + fullPath + ", " + client.getReplyString());
            }
            return new FTPFileInputStream(client, wrappedStream);
        } catch (Exception ioe) {
            throw new CommonException("Unable to retrieve an InputStream for " + fullPath, ioe);
        }
    }
    // end File

    /**
     * Obtains the FTPClient delegate held by the FTP device.
     * @return the device's FTPClient
     * @throws FTPException
     */
    private FTPClient getFTPClient() throws FTPException {
        return ((FTPDeviceImpl)getFTPDevice()).getFTPClientDelegate();
    }

    public FTPDevice getFTPDevice() {
        return device;
    }

    protected FTPDeviceImpl getFTPDeviceImpl() {
        return (FTPDeviceImpl)device;
    }

    private void connect() throws FTPConnectionException {
        getFTPDevice().connect();
    }

    @Override
    public Attributes getAttributes() throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        // Attributes are created lazily and read the delegate field live, so they follow any later
        // refresh of the delegate.
        if (attributes == null) {
            attributes = new FTPAttributes();
        }
        return attributes;
    }

    public class FTPAttributes extends AbstractAttributesImpl {
        private static final long serialVersionUID = 1;
        private LinkInfo linkinfo;

        public FTPAttributes() {
            linkinfo = new LinkInfo () {
                private static final long serialVersionUID = 1;

                public boolean isLink() {
                    return delegate.isSymbolicLink();
                }

                public String linkDestination() {
                    return delegate.getLink(); // which may or may not be a link
                }
            };
        }

        public void createOrReplaceLinkDestination(String linkDestination) throws FileOpException {
            if (!getFTPDevice().supportsSiteLN()) {
                createLink(linkDestination, FTPFileOrDirectoryImpl.this);
            } else {
                // SITE LN is sent with this entry's bare name, not its full path.
                String siteArgs = "LN " + FTPFileOrDirectoryImpl.this.getName() + " " + linkDestination;
                try {
                    // A refused SITE returns its reply code rather than throwing.
                    if (!FTPReply.isPositiveCompletion(getFTPClient().site(siteArgs))) {
                        throw new IOException(getFTPClient().getReplyString());
                    }
                } catch (Exception e) {
                    throw new FileOpException("Unable to create a file link, using SITE " + siteArgs, e);
                }
            }
        }

        @Override
        public ComparisonResult areAttributesEqual(Attributes att) {
            ComparisonResult result = new ComparisonResult();
            result.setEqual(this.equals(att));
            return result;
        }

        public LinkInfo getLinkInfo() {
            return linkinfo;
        }

        public boolean getIsReadable() throws CommonException {
            return delegate.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
        }

        public boolean getIsWritable() throws CommonException {
            return delegate.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
        }

        public boolean getIsExecutable() throws CommonException {
            return delegate.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION);
        }

        public boolean getIsHidden() throws CommonException {
            return FTPFileOrDirectoryImpl.this.getName().startsWith(".");
        }

        public boolean getIsSystem() throws CommonException {
            throw new MethodNotImplementedException("getIsSystem");
        }

        public boolean getIsCompressed() throws CommonException {
            throw new MethodNotImplementedException("getIsCompressed");
        }

        public boolean getIsArchiveFlagSet() throws CommonException {
            throw new MethodNotImplementedException("getIsArchiveFlagSet");
        }

        public void setIsArchiveFlagSet(boolean newArchiveFlag) throws CommonException {
            throw new MethodNotImplementedException("setIsArchiveFlagSet");
        }

        public void setIsCompressed(boolean isCompressed) throws CommonException {
            throw new MethodNotImplementedException("setIsCompressed");
        }

        public void setIsSystem(boolean isSystem) throws CommonException {
            throw new MethodNotImplementedException("setIsSystem");
        }

        public void setIsHidden(boolean hideFile) throws CommonException {
            // Hiding toggles a leading dot through rename, e.g. "a.txt" becomes ".a.txt" and back.
            // Nothing happens when the state already matches.
            if (getIsHidden() && hideFile) return; // already hidden
            if (!getIsHidden() && !hideFile) return; // already visible

            String existingName = FTPFileOrDirectoryImpl.this.getName();
            if (!hideFile) {
                existingName = existingName.substring(1);
            } else {
                existingName = "." + existingName;
            }
            FTPFileOrDirectoryImpl.this.rename(existingName);
        }

        public void setIsReadable(boolean newVal) throws CommonException {
            throw new MethodNotImplementedException("setIsReadable");
        }

        public void setIsWritable(boolean newVal) throws CommonException {
            throw new MethodNotImplementedException("setIsWritable");
        }

        public void setIsExecutable(boolean isExecutable) throws CommonException {
            throw new MethodNotImplementedException("setIsExecutable");
        }

        public void setOwnerID(int ownerID) throws CommonException {
            throw new MethodNotImplementedException("setOwnerID");
        }

        public int getOwnerID() throws CommonException {
            try {
                // A non-numeric user in the listing yields -1.
                return Integer.parseInt(delegate.getUser());
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }

        public void setGroupID(int groupID) throws CommonException {
            throw new MethodNotImplementedException("setGroupID");
        }

        public int getGroupID() throws CommonException {
            try {
                // A non-numeric group in the listing yields -1.
                return Integer.parseInt(delegate.getGroup());
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }

        public Calendar getLastAccessDate() throws CommonException {
            throw new MethodNotImplementedException("getLastAccessDate");
        }

        public Calendar getLastModifiedDate() throws CommonException {
            return delegate.getTimestamp();
        }

        public Calendar getCreationDate() throws CommonException {
            throw new MethodNotImplementedException("getCreationDate");
        }

        public void setLastAccessDate(Calendar newDate) throws CommonException {
            throw new MethodNotImplementedException("setLastAccessDate");
        }

        public void setLastModifiedDate(Calendar newDate) throws CommonException {
            throw new MethodNotImplementedException("setLastModifiedDate");
        }

        public void setCreationDate(Calendar newDate) throws CommonException {
            throw new MethodNotImplementedException("setCreationDate");
        }

        public long getSupportedReadCapabilities() throws CommonException {
            // Gives 4383, or 4415 when SITE LN is supported.
            boolean supportsSiteLN = getFTPDevice().supportsSiteLN();
            // capability flags; the link destination flag is only set when SITE LN is supported
            return 4383 + (supportsSiteLN ? Attributes.ATTR_LINKS : 0);
        }

        public long getSupportedWriteCapabilities() throws CommonException {
            return 0;
        }

    }

    public class FTPFileInputStream extends BufferedInputStream {
        private FTPClient readClient;

        public FTPFileInputStream(FTPClient readClient, InputStream input) {
            super(input);
            this.readClient = readClient;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            cleanupReadClient();
        }

        @Override
        public void close() throws IOException {
            super.close();
            cleanupReadClient();
        }

        /**
         * Unlike the write side, readClient is cleared even when cleanup fails, so cleanup is
         * attempted at most once. synchronized stops close() and finalize() from both returning
         * the client to the pool.
         */
        private synchronized void cleanupReadClient() {
            if (readClient != null) {
                try {
                    readClient.completePendingCommand();
                    getFTPDeviceImpl().returnFTPClient(readClient, true);
                } catch (Exception e) {
                    log.error("Error returning the client to the pool", e);
                }
                readClient = null;
            }
        }
    }

    public class FTPFileOutputStream extends BufferedOutputStream {
        private FTPClient writeFTPClient;
        private boolean changeExpected;

        private long originalSize;
        private int attemptCount;

        public FTPFileOutputStream(FTPClient client, OutputStream wrappedStream) throws IOException {
            super(wrappedStream);
            this.changeExpected = false;
            writeFTPClient = client;
            // The size before writing is captured here. An entry without a delegate counts as size
            // 0, which is the only case in which close() waits for the size to change.
            originalSize = (delegate != null) ? delegate.getSize() : 0;
            attemptCount = 0;
            // This check has to follow super(), which must come first, and BufferedOutputStream
            // itself accepts a null stream.
            if (wrappedStream == null) throw new IOException("You cannot contruct a FTPFileOutputStream using a null wrappedStream");
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            cleanupWriteClient();
        }

        @Override
        public void write(byte[] b) throws IOException {
            if (!changeExpected) {
                changeExpected = (b.length > 0);
            }
            super.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (!changeExpected) {
                changeExpected = (len > 0);
            }
            super.write(b, off, len);
        }

        @Override
        public synchronized void write(int b) throws IOException {
            // Any single byte marks the file as changed, while the array forms do so only for a
            // non-zero length.
            changeExpected = true;
            super.write(b);
        }

        @Override
        public void close() throws IOException {
            super.close();
            // The transfer is completed (completePendingCommand inside cleanupWriteClient) before
            // the refresh, so the server has the whole file when its entry is re-read. An upload
            // the server did not complete is thrown once the entry has been refreshed.
            String failure = cleanupWriteClient();
            try {
                getFTPDevice().getCache().expireContentAt(FTPFileOrDirectoryImpl.this);
                // The delegate is re-read from the server so that size() and the attributes
                // reflect the uploaded content, not the listing taken before the write.
                delegate = getFTPDeviceImpl().getFTPFileForEntry(fullPath, false);
                // a size change is only expected for a file that was empty before and has been written to
                changeExpected = (originalSize == 0) && changeExpected;
                // For a file that was empty before and has been written to, the server listing is
                // polled up to five more times until its size differs from originalSize. The
                // sleeps grow as 0, 100, 200, 300 and 400 ms, so at most about one second is spent
                // waiting. If the size never changes, the loop simply ends with the last refreshed
                // delegate.
                while (changeExpected && (originalSize == delegate.getSize()) && (attemptCount < 5)) {
                    if (changeExpected && (originalSize == delegate.getSize()) && (attemptCount < 5)) {
                    log.error("Refreshed delegate file size didn't change, but we expected it to, attempt " + (attemptCount + 1));
                        Thread.sleep(attemptCount * 100);
                    }
                    attemptCount++;
                    delegate = getFTPDeviceImpl().getFTPFileForEntry(fullPath, false);
                }
            } catch (Exception fe) {
                log.error("Error performing refresh for file " + fullPath + ", does the file exists?");
                // Any failure during the refresh leaves the entry without a delegate. From then on
                // it behaves as non-existent, and guarded methods throw
                // FTPFileDoesNotExistException.
                delegate = null; // we don't have a file we could not get our expected file
            }
            getFTPDevice().getCache().expireContentAt(FTPFileOrDirectoryImpl.this);
            if (failure != null) {
                throw new IOException("The upload of " + fullPath + " was not completed, " + failure);
            }
        }

        /**
         * If completing the command or returning the client throws, writeFTPClient stays set, so a
         * later close() or finalize() tries the cleanup again. On success it runs only once.
         * synchronized keeps close and finalize from both handing the client back. Returns the
         * server's reply, or the error, when the upload was not completed, else null.
         */
        private synchronized String cleanupWriteClient() {
            String failure = null;
            if (writeFTPClient != null) {
                try {
                    if (!writeFTPClient.completePendingCommand()) {
                        failure = writeFTPClient.getReplyString();
                    }
                    getFTPDevice().returnFTPClient(writeFTPClient, false);
                    writeFTPClient = null;
                } catch (Exception e) {
                    log.error("Unable to complete the pending command and disconnect from the server", e);
                    failure = String.valueOf(e);
                }
            }
            return failure;
        }
    }

    public DeviceDescriptor getDeviceDescriptor() {
        return getDevice().getDescriptor();
    }

    // private methods
    private Collection<FileOrDirectory> filterContent(Collection rfiList, EntryFilter filter) throws FileOpException, FactoryException {
        Collection<FileOrDirectory> filteredContent = new ArrayList<FileOrDirectory>();
        Iterator rfiIter = rfiList.iterator();
        while (rfiIter.hasNext()) {
            FTPFile file = (FTPFile) rfiIter.next();
            // "." and ".." are never returned as directory entries.
            if (isSpecialFile(file)) {
                continue;
            }

            FileOrDirectory entry = null;

            // Children are addressed by absolute path. With separator "/", entry "a.txt" under
            // "/pub" becomes "/pub/a.txt". Under the root it stays "/a.txt", so no doubled
            // separator appears.
            String qualifiedPath = device.getSeparator() + file.getName();
            if (!fullPath.equals(getFTPDevice().getRoot().getName())) {
                qualifiedPath = fullPath + qualifiedPath;
            }
            if (filter.filter(file.getName(), file.isDirectory())) {
                entry = getDevice().getFileOrDirectoryFactory().instantiate(qualifiedPath);
                log.debug("Adding entry for " + file + " to cache");
                filteredContent.add(entry);
            }
        }
        return filteredContent;
    }

    private boolean isSpecialFile(FTPFile file) {
        return (file.getName().equals(".") || file.getName().equals(".."));
    }

    private Collection constructRemoteFileInterfacesList()
            throws FileOpException {
        Collection rfiList = null;
        try {
            // Access denial becomes a null list rather than an exception.
            rfiList = ((FTPDeviceImpl)getFTPDevice()).getRemoteFileInterfacesForDirectory(fullPath);
        } catch (AccessDeniedException ade) {
            // rfiList is still null
        }
        return rfiList;
    }

    private boolean attemptChangeToDirectory() throws FileOpException {
        boolean result = false;
        // This either returns true or throws, so a failed directory change always surfaces as
        // FileOpException.
        try {
            device.setCurrentFTPDirectory(fullPath);
            result = true;
        } catch (Exception ad) {
            throw new FileOpException("Unable to get directory contents for " + fullPath + "."
                    + " Cannot set remote directory to: " + fullPath, ad);
        }
        return result;
    }

    @Override
    public File copyTo(Directory dir) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        return super.copyTo(dir);
    }

    @Override
    public File copyTo(Directory dir, String withName) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        return super.copyTo(dir, withName);
    }

    @Override
    public File moveTo(Directory dir) throws CommonException {
        throwExceptionIfEntryDoesNotExist();
        return super.moveTo(dir);
    }

    @Override
    public File moveTo(Directory dir, String withName) throws CommonException, RemoveException {
        throwExceptionIfEntryDoesNotExist();
        return super.moveTo(dir, withName);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[FTPFileOrDirectoryImpl:");
        buffer.append(" device: ");
        buffer.append(device);
        buffer.append(" delegate: ");
        buffer.append(delegate);
        buffer.append(" fullPath: ");
        buffer.append(fullPath);
        buffer.append("]");
        return buffer.toString();
    }

}
