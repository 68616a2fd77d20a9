/*
 * Exposes an FTP server as a Device. Each thread gets its own FTPClient for connecting, logging
 * in, changing directory and listing. Two pools of separately logged-in clients, one for reads and
 * one for writes, are lent out by getFTPClientFor and taken back by returnFTPClient. Paths become
 * FileOrDirectory objects through the inner factory, which looks up each entry's FTPFile in a
 * listing of its parent directory, and those listings are cached per directory. The root is found
 * once by stepping up with CDUP until the working directory stops changing. finishedWithDevice
 * deletes the entries registered for deletion and then disconnects, which drops the pools and
 * every thread's client.
 */
package tcdc.common.beans.device.network;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.device.AccessDeniedException;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.DeviceFeedback;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.beans.device.NullFeedback;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CreateException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.FileOrDirectoryException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FileOrDirectoryFactory;

/**
 * Every client this class creates, per-thread or pooled, gets this device as its protocol command
 * listener. Two devices are equal when their descriptors and discovered root names match.
 */
public class FTPDeviceImpl extends FTPClientLogger implements FTPDevice
{
    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger(FTPDeviceImpl.class.getName());

    /**
     * Parsed once in the constructor into FAKE_ROOT. getFTPFileForEntry returns that entry for the
     * root directory's name, since the root appears in no parent listing.
     */
    public static final String FAKE_ROOT_LINE = ("drwxr-xr-x 100 root root   4096 Nov 11 13:00 /");

    /**
     * Transient, so it is rebuilt lazily by getFileOrDirectoryFactory when missing.
     */
    private transient FileOrDirectoryFactory factory;

    /* Identifies top-level directory */
    private Directory serverRoot;

    /**
     * Set by getRoot before the root object is built. equals and hashCode use it, so a device's
     * equality changes once the root is discovered.
     */
    private String rootDirName;
    private FTPDeviceDescriptor descriptor;

    /**
     * Transient. disconnect and finishedWithDevice set it to null, so every thread then gets a
     * brand-new client on its next call to getFTPClient.
     */
    private transient ThreadLocal<FTPClient> ftpClient;
    /**
     * Keyed by full name, so a path registered twice is deleted only once.
     */
    private Map<String, FTPFileOrDirectory> deletionMap;

    /**
     * connect() calls getRoot(), which calls connect() again. While this flag is set, that inner
     * call returns at once instead of starting a second connection.
     */
    private boolean attemptingToConnect = false;
    /**
     * Transient and created lazily by getCache. It holds directory listings keyed by directory
     * name.
     */
    private transient FTPCache cache;
    private FTPFile FAKE_ROOT;
    /**
     * Both pools are created lazily, cleared and set to null by disconnect, and then recreated on
     * next use.
     */
    private GenericObjectPool ftpClientWritePool;
    private GenericObjectPool ftpClientReadPool;
    /**
     * Prefix for LIST arguments. setupOptions sets it to "-aL ", or to null for a tnftpd server.
     * Until connect runs it is empty.
     */
    private String options = "";
    /**
     * Set once supportsSiteLN has run, even if SITE HELP failed, so the server is queried at most
     * once per device.
     */
    private boolean siteCommandParsed = false;
    private boolean supportsSiteLinks = false;

    public FTPDeviceImpl(FTPDeviceDescriptor desc)
    {
        // Only parses the fixed listing line; no network activity happens until a method calls
        // connect().
        this.FAKE_ROOT = new DefaultFTPFileEntryParserFactory().createUnixFTPEntryParser().parseFTPEntry(FAKE_ROOT_LINE);
        this.descriptor = desc;
    }

    /**
     * Borrowing blocks once 10 clients of that kind are lent out. A new client is connected and
     * logged in by makeObject, and a pooled one whose connection dropped is reconnected by
     * activateObject before it is handed out. Pass the same forRead flag to returnFTPClient so the
     * client goes back to the pool it came from.
     */
    public FTPClient getFTPClientFor(boolean forRead) throws Exception
    {
        return (FTPClient) getFTPClientPool(forRead).borrowObject();
    }

    /**
     * Synchronized together with the lazy pool getters, so two threads cannot each create their
     * own pool.
     */
    private synchronized GenericObjectPool getFTPClientPool(boolean forRead)
    {
        GenericObjectPool pool = forRead ? getFTPClientReadPool() : getFTPClientWritePool();
        log.debug((forRead ? "read" : "write") + " pool has " + pool.getNumActive() + " active, " + pool.getNumIdle() + " idle, ");
        return pool;
    }

    private GenericObjectPool createPool() {
        GenericObjectPool pool = new GenericObjectPool(new FTPClientObjectFactory());
        // At most 10 clients per pool can be lent at once; with the exhaustion action below, an
        // eleventh borrower waits.
        pool.setMaxActive(10);
        pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        return pool;
    }

    private synchronized GenericObjectPool getFTPClientWritePool()
    {
        if (ftpClientWritePool == null)
        {
            ftpClientWritePool = createPool();
        }
        return ftpClientWritePool;
    }

    private synchronized GenericObjectPool getFTPClientReadPool()
    {
        if (ftpClientReadPool == null)
        {
            ftpClientReadPool = createPool();
        }
        return ftpClientReadPool;
    }

    /**
     * Returns a client borrowed with getFTPClientFor. After disconnect the pools are new, so a
     * client borrowed earlier is returned into the new pool.
     */
    public void returnFTPClient(FTPClient client, boolean forRead) throws Exception
    {
        getFTPClientPool(forRead).returnObject(client);
    }

    public FTPCache getCache()
    {
        if (cache == null)
        {
            cache = new DefaultFTPCache();
        }
        return cache;
    }

    /**
     * Runs the full shutdown, which reconnects if needed, deletes registered entries and
     * disconnects. Exceptions are only logged.
     */
    public void finalize() throws Throwable
    {
        try
        {
            finishedWithDevice(true, new NullFeedback());
            super.finalize();
        }
        catch (Exception ex)
        {
            log.debug("Error during finalization of object " + this, ex);
        }
    }

    /**
     * Builds the path one directory at a time from the root and returns the deepest directory.
     * Existing directories are reused; only missing ones are created. A null or empty path is
     * rejected before anything touches the server.
     */
    public Directory ensureDirectoryExists(String fullPathName) throws CreateException
    {
        if ((fullPathName == null) || (fullPathName.equals("")))
        {
            throw new CreateException("Cannot create directory '" + fullPathName + "', then given pathname is either null or the empty string");
        }

        Directory navigator = null;
        String rootName = null;
        try
        {
            //Start with root!
            navigator = getRoot();
            rootName = navigator.getName();
        }
        catch (FileOpException foe)
        {
            throw new CreateException("Unable to create directory " + fullPathName + " on the device " + this + " because I was not able to resolve the root for this device!", foe);
        }

        try
        {
            //First strip off the root name of the device                
            String directoryToCreate = JavaFileOperations.getPathRelativeTo(getRoot(), fullPathName);

            //This is the navigable part of the full pathname - separate the
            //directory components off each at a time and make up some directories!

            //Remove leading and trailing separators from the remaining full name
            String navigablePart = JavaFileOperations.stripString(directoryToCreate, this.getSeparator(), true);
            navigablePart = JavaFileOperations.stripString(navigablePart, this.getSeparator(), false);

            //This splits the path up into its directory components
            Perl5Util util = new Perl5Util();
            Collection dirComponents = new ArrayList();
            // The Perl5 pattern matches a single separator character, so "a/b/c" splits into "a",
            // "b" and "c".
            util.split(dirComponents, ("/" + "[\\" + this.getSeparator() + "]" + "/"), navigablePart);


            /* Iterate through components until done - create lazily so that
            * unwanted directories aren't created
            */
            Iterator iter = dirComponents.iterator();
            while (iter.hasNext())
            {
                String nextPart = iter.next().toString();

                //find it in the navigator - if not, create it                
                Directory subDir = navigator.findDirectoryNamed(nextPart);
                // Each missing component is created inside the one before it. For "a/b", when "a"
                // exists and "b" does not, only "b" is created, inside "a".
                if (subDir == null)
                {
                    subDir = navigator.createDirectoryInDirectory(nextPart);
                }

                //Move down a tier            
                navigator = subDir;
            }
        }
        catch (Exception ex)
        {
            // Directories created before the failing step are left on the server.
            throw new CreateException("Unable to create directory '" + fullPathName + " by iteration from root=" + rootName, ex);
        }

        return navigator;
    }

    /**
     * The lock covers every read of the ThreadLocal, which disconnect() may null at any time. Each
     * thread sees only its own client. New clients get this device as command listener so their
     * traffic is logged.
     */
    private synchronized FTPClient getFTPClient()
    {
        // After disconnect has set it to null, a fresh ThreadLocal means every thread starts with
        // a new, unconnected client.
        if(ftpClient == null)
        {
            ftpClient = new ThreadLocal<FTPClient>();
        }

        if (ftpClient.get() == null)
        {
            FTPClient client = new FTPClient();
            client.addProtocolCommandListener(this);            
            ftpClient.set(client);
        }

        return ftpClient.get();
    }

    /**
     * Reflects only the calling thread's client; pooled clients are not consulted.
     */
    public boolean isConnected()
    {
        return getFTPClient().isConnected();
    }

    /**
     * Logs out and disconnects the calling thread's client, then destroys the idle pooled clients
     * and drops both pools. Clients still lent out stay with their borrowers. Dropping the
     * ThreadLocal makes every thread start with a new client, but other threads' old clients are
     * not logged out here.
     */
    public synchronized void disconnect() throws FTPConnectionException
    {
        // When this thread's client is not connected, nothing is done, so the pools are left in
        // place.
        if (!isConnected())
        {
            return;
        }

        try
        {
            //logout and disconnect            
            getFTPClient().logout();
            // A negative reply to LOGOUT throws before the disconnect and pool cleanup, and the
            // error is wrapped as an FTPConnectionException.
            this.assertFTPCommandCompletedOK("LOGOUT");

            getFTPClient().disconnect();
            this.assertFTPCommandCompletedOK("DISCONNECT");

            ftpClient = null;

            log.debug(getFTPClientReadPool().getNumActive() + " active FTP read objects outstanding");
            log.debug(getFTPClientWritePool().getNumActive() + " active FTP write objects outstanding");

            getFTPClientReadPool().clear();
            getFTPClientWritePool().clear();
            ftpClientReadPool = null;
            ftpClientWritePool = null;
        }
        catch (Exception e)
        {
            throw new FTPConnectionException("Error disconnecting FTP client", e);
        }
    }

    /**
     * The steps run in a set order: open the socket, log in, switch to binary, pick listing
     * options, and discover the root. If already connected, or if a connect is in progress on this
     * device, it returns without doing anything.
     */
    public synchronized void connect() throws FTPConnectionException
    {
        if (isConnected() || attemptingToConnect)
        {
            return;
        }

        attemptingToConnect = true;

        try
        {
            FTPClient ftpClient = getFTPClient();
            connectClient(ftpClient);

            //Log in using the username and password from the descriptor            
            ftpClient.login(this.descriptor.getUsername(), this.descriptor.getPassword());
            // login returns false on refusal rather than throwing, so the reply code is checked
            // here.
            this.assertFTPCommandCompletedOK("LOGIN");

            //Use binary transfer mode
            ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

            this.setupOptions(ftpClient);

            // Checks the reply code of the last command sent, labelled CONNECT.
            assertFTPCommandCompletedOK("CONNECT");
            // Finds the root while the new client still sits in its login directory; the connect()
            // inside getRoot returns at once because attemptingToConnect is set.
            getRoot();
        }
        catch (Exception e)
        {
            // A client left connected, as after a refused login, would pass for a connected
            // device at the next connect(), so it is disconnected.
            try
            {
                if (getFTPClient().isConnected())
                {
                    getFTPClient().disconnect();
                }
            }
            catch (IOException ioe)
            {
                log.debug("Error disconnecting after a failed connection", ioe);
            }
            throw new FTPConnectionException("Unable to connect to the FTP server " +
                    this.descriptor.getHostName() + " with user " + this.descriptor.getUsername(), e);
        }
        finally
        {
            // Cleared in every case, so a later call can try again after a failure.
            attemptingToConnect = false;
        }
    }

    /**
     * Connects the client to the descriptor's host and port, with its timeout (in seconds, 0 for
     * none) and, when asked for, passive mode, which must follow connect as connecting resets it.
     */
    private void connectClient(FTPClient client) throws IOException
    {
        // The descriptor's timeout is in seconds; 30 becomes 30000 ms for both the control and the
        // data connection.
        client.setDefaultTimeout(descriptor.getTimeout() * 1000);
        client.setDataTimeout(descriptor.getTimeout() * 1000);
        client.connect(descriptor.getHostName(), descriptor.getPort());
        if (descriptor.isPassive())
        {
            client.enterLocalPassiveMode();
        }
    }

    /**
     * The trailing space in "-aL " lets a path be appended directly, as in "-aL /pub". If the
     * server reports no system name, "-aL " is kept.
     */
    private void setupOptions(FTPClient ftpClient) throws IOException
    {
        String sysName = ftpClient.getSystemName();
        options = "-aL ";

        // sometimes we have no system name
        if (sysName != null)
        {
            // no listing options for tnftpd
            if (sysName.contains("tnftpd"))
            {
                // With null options, getFilesFromFTPHost passes the path to LIST unchanged.
                options = null;
            }
        }
    }

    /**
     * Connects first, then discovers the root on first use only. The CDUP loop stops when the
     * working directory no longer changes. From "/home/u" it goes to "/home", then "/", then "/"
     * again, so the root is "/". The loop leaves this thread's client in the root directory.
     */
    public Directory getRoot() throws FileOpException
    {
        try
        {
            this.connect();
        }
        catch (FTPConnectionException fce)
        {
            throw new FileOpException("Unable to get root", fce);
        }

        if (serverRoot == null)
        {
            try
            {
                /* Simply see how far changeToParent() can go.  We have to
                * do this to make sure that we set rootDir and serverRoot
                * properly when getRoot() is invoked BEFORE any other operation
                */
                String currentDir = getFTPClient().printWorkingDirectory();
                log.debug("Finding root. Starting at " + currentDir);

                String parentDir = null;
                do
                {
                    getFTPClient().changeToParentDirectory();
                    parentDir = currentDir;
                    currentDir = getFTPClient().printWorkingDirectory();
                }
                while (!currentDir.equals(parentDir));

                log.debug("Using " + currentDir + " as the 'root' dir");
                rootDirName = currentDir;
                // rootDirName must be set before this call, because the factory calls
                // getFTPFileForEntry, which returns FAKE_ROOT only when the name equals
                // rootDirName.
                serverRoot = this.getFileOrDirectoryFactory().instantiate(currentDir);
            }
            catch (Exception ex)
            {
                throw new FileOpException("Unable to create an object to represent the root of the FTP server", ex);
            }
        }

        return serverRoot;
    }

    public String getSeparator()
    {
        return "/";
    }

    public DeviceDescriptor getDescriptor()
    {
        return this.descriptor;
    }

    public FTPDeviceDescriptor getFTPDescriptor()
    {
        return this.descriptor;
    }

    /**
     * The separator is taken from the path itself, not from getSeparator. The parent directory is
     * resolved through getDirectoryNamedByPath, and the file is looked up inside it. Any failure,
     * including a failed connect, becomes a FindException.
     */
    public File getFileNamedByPath(String fullPathName) throws FindException
    {
        try
        {
            this.connect();

            //Get the separator from the path            
            String separator = JavaFileOperations.detectSeparator(fullPathName);

            //Get the directory part            
            String directoryName = JavaFileOperations.getDirectoryName(fullPathName, separator);

            //Get the name of the required file            
            String fileName = JavaFileOperations.getFileName(fullPathName, separator);
            log.debug("getFileNamedByPath, got dir: " + directoryName + " and file: " + fileName + " from full path: " + fullPathName);

            Directory directory = getDirectoryNamedByPath(directoryName);
            log.debug("getFileNamedByPath, got dir object: " + directory);

            //Look for the file and return the file object            
            return directory.getFileNamed(fileName);
        }
        catch (Exception ex)
        {
            throw new FindException("Unable to find file " + fullPathName, ex);
        }
    }

    /**
     * Checks that the parent directory can be changed into, then builds the object through the
     * factory. The directory itself is never entered.
     */
    public Directory getDirectoryNamedByPath(String fullPathName) throws FindException
    {
        try
        {
            this.connect();

            //Special case for root            
            if (!fullPathName.equals(this.getRoot().getFullName()))
            {
                //Is there a separator at the end?               
                fullPathName = JavaFileOperations.stripString(fullPathName, this.getSeparator(), true);
            }

            String parentDir = JavaFileOperations.getDirectoryName(fullPathName, this.getSeparator());
            log.debug("getDirectoryNamedByPath() attempting to change to : " + parentDir);

            FTPClient ftpClient = getFTPClient();
            ftpClient.changeWorkingDirectory(parentDir);
            // A refused CWD shows only in the reply code, so the code is checked here and a
            // FindException is raised.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
            {
                throw new FindException("Unable to change to directory " + parentDir);
            }

            return this.getFileOrDirectoryFactory().instantiate(fullPathName);
        }
        catch (Exception ex)
        {
            throw new FindException("Unable to get directory " + fullPathName, ex);
        }
    }

    FTPFile getFTPFileForEntry(String fullName) throws FindException, FileOpException, AccessDeniedException
    {
        return getFTPFileForEntry(fullName, true);
    }

    /**
     * Finds an entry by listing its parent directory and matching the name exactly. For
     * "/a/b.txt", "/a" is listed (as "-aL /a" with the usual options) and searched for "b.txt". A
     * fresh listing replaces any cached one for that directory. If the name is not found, a
     * FindException is thrown.
     */
    FTPFile getFTPFileForEntry(String fullName, boolean useCache) throws FindException, FileOpException, AccessDeniedException
    {
        try
        {
            this.connect();
        }
        catch (FTPConnectionException fce)
        {
            throw new FileOpException("Error in getFTPFileForEntry", fce);
        }

        if (!fullName.equals(rootDirName))
        {
            /* Get the entry name, and set the directory */
            String fileName = JavaFileOperations.getFileName(fullName, this.getSeparator());
            String directoryName = JavaFileOperations.getDirectoryName(fullName, this.getSeparator());
            Collection<FTPFile> files = new ArrayList<FTPFile>();
            // With useCache false, the cache is bypassed even when it holds this directory,
            // forcing a new listing.
            if (getCache().cacheEntryExistsFor(directoryName) && useCache)
            {
                files = (Collection<FTPFile>) getCache().getCacheEntryFor(directoryName);
            }
            else
            {
                try
                {
                    FTPFile[] fileList = getFilesFromFTPHost(directoryName);
                    if (fileList != null)
                    {
                        files.addAll(Arrays.asList(fileList));
                    }

                    if (files != null)
                    {
                        getCache().setCacheContentFor(directoryName, files);
                    }
                }
                catch (IOException e)
                {
                    throw new FindException("Unable to lookup files in " + directoryName, e);
                }
            }

            if (files != null)
            {
                /* Search for the entry in the list */
                Iterator iterator = files.iterator();

                while (iterator.hasNext())
                {
                    FTPFile file = (FTPFile) iterator.next();

                    if (file.getName().equals(fileName))
                    {
                        return file;
                    }
                }
            }
            throw new FindException("Unable to find entry " + fileName +
                    " within " + directoryName);
        }

        // The root has no parent listing, so the fixed root entry is returned.
        return FAKE_ROOT;
    }

    /**
     * Returns the cached listing for the directory when one exists, without refreshing it.
     * Otherwise it changes into the directory, lists it, drops null entries and caches the result,
     * even when the result is empty.
     */
    public Collection<FTPFile> getRemoteFileInterfacesForDirectory(String dirName) throws FileOpException, AccessDeniedException
    {
        try
        {
            this.connect();
        }
        catch (FTPConnectionException fce)
        {
            throw new FileOpException("Error in getRemoteFileInterfacesForDirectory", fce);
        }

        if (this.getCache().cacheEntryExistsFor(dirName))
        {
            return (Collection<FTPFile>) this.getCache().getCacheEntryFor(dirName);
        }
        else
        {
            Collection<FTPFile> cacheEntry = new ArrayList<FTPFile>();
            try
            {
                /* Set the remote directory - this is needed... */
                this.setCurrentFTPDirectory(dirName);

                FTPFile[] list = getFilesFromFTPHost(null);
                //This might be null if there are no files
                if (list != null)
                {
                    // Copied into a LinkedList so null entries can be removed through the
                    // iterator; the array-backed list from Arrays.asList cannot remove elements.
                    cacheEntry = new LinkedList(Arrays.asList(list));

                    //Drop null entries from the listing
                    for (Iterator iterator = cacheEntry.iterator(); iterator.hasNext();)
                    {
                        Object entry = iterator.next();
                        if (entry == null)
                        {
                            iterator.remove();
                        }
                    }
                }

                getCache().setCacheContentFor(dirName, cacheEntry);
                return cacheEntry;
            }
            catch (Exception ftpe)
            {
                throw new FileOpException("Error getting remote interface for directory: " + dirName, ftpe);
            }
        }
    }

    /**
     * Joins the listing options and the path into one LIST argument. With "-aL " and "/a" it sends
     * "-aL /a". With a null path it sends just the options, which lists the current directory.
     * With null options the path goes as it is.
     */
    private FTPFile[] getFilesFromFTPHost(String path) throws IOException
    {
        if (path == null)
        {
            path = options;
        }
        else if (options != null)
        {
            path = options + path;
        }

        return this.getFTPClient().listFiles(path);
    }

    /**
     * Exists if the entry can be found in its parent's listing. Access denied also counts as
     * existing, while find or file-operation errors count as not existing. Failing to connect
     * throws instead of returning false.
     */
    public boolean getDoesPathExist(String fullPath) throws FileOpException
    {
        try
        {
            this.connect();
        }
        catch (FTPConnectionException fce)
        {
            throw new FileOpException("Error in getRemoteFileInterfacesForDirectory", fce);
        }

        // The root keeps its separator, as getFTPFileForEntry recognises it by its full name.
        if (!fullPath.equals(rootDirName))
        {
            // Separators are stripped so that the name matches the entry's name in its parent
            // listing.
            fullPath = JavaFileOperations.stripString(fullPath, this.getSeparator(), true);
        }

        log.debug("Seeing if " + fullPath + " exists in any form at all");
        try
        {
            this.getFTPFileForEntry(fullPath);
            /* If this doesn't throw an exception it exists - either as a
            * directory or as a entry
            */
            return true;
        }
        catch (AccessDeniedException ad)
        {
            return true;
        }
        catch (FindException fe)
        {
            return false;
        }
        catch (FileOpException foe)
        {
            return false;
        }
    }

    /**
     * Reconnects first, because deleting registered entries needs a live session. Disconnect runs
     * in the finally block, so it happens even if deletion throws. Feedback may be null.
     */
    public void finishedWithDevice(boolean operationCompletedOK, DeviceFeedback feedback) throws CommonException
    {
        //Just in case the connection has dropped            
        this.connect();
        try
        {
            if (feedback != null)
            {
                feedback.message("Deleting temporary files ...", 0);
            }
            deleteFilesOnExit();
        }
        finally
        {
            if (feedback != null)
            {
                feedback.message("Disconnecting", 0);
            }
            disconnect();
        }

        synchronized (this)
        {
            this.ftpClient = null;
        }
    }

    public void startingWithDevice() throws CommonException
    {
        this.connect();
    }

    /**
     * Sets the current directory on the underlying FTP server
     */
    public void setCurrentFTPDirectory(String fullDirName) throws AccessDeniedException, FTPException
    {
        try
        {
            this.connect();
        }
        catch (FTPConnectionException fce)
        {
            throw new FTPException("Error in setCurrentFTPDirectory: " + fce.getMessage());
        }

        log.debug("setCurrentFTPDirectory, Setting FTP remote directory to: " + fullDirName);
        try
        {
            // A refused CWD returns false rather than throwing, so it is raised here with the reply.
            if (!getFTPClient().changeWorkingDirectory(fullDirName))
            {
                // The exception message is the server's reply, so the 550 check below can read the
                // reply code from its start.
                throw new IOException(getFTPClient().getReplyString());
            }
        }
        catch (IOException ioe)
        {
            if (ioe.getMessage().startsWith("550"))
            {
                throw new AccessDeniedException(ioe.getMessage(), ioe);
            }
            else
            {
                throw new FTPException("Error setting current directory to " + fullDirName, ioe);
            }
        }
    }

    public synchronized FileOrDirectoryFactory getFileOrDirectoryFactory()
    {
        if (factory == null)
        {
            factory = new FTPFileOrDirectoryFactory();
        }
        return this.factory;
    }

    /**
     * instantiate returns an object even when the path's entry cannot be found, so a directory
     * that does not exist yet can still be represented. In that case it carries a null FTPFile.
     */
    private class FTPFileOrDirectoryFactory implements FileOrDirectoryFactory
    {

        public FileOrDirectory instantiate(String absolutePath) throws FactoryException
        {
            try
            {
                /* It is quite likely that the path specified is a directory
                * that doesn't yet exists - we allow 'work-ahead' so that
                * permissions, etc.. that are assumed can be asserted
                */
                FTPFile rfiForEntry = null;
                try
                {
                    rfiForEntry = getFTPFileForEntry(absolutePath);
                }
                catch (FileOpException foe)
                {/* Don't throw this - keep going */ }
                catch (FindException fe)
                {/* Don't throw this - keep going */ }

                return new FTPFileOrDirectoryImpl(
                        FTPDeviceImpl.this,
                        rfiForEntry,
                        absolutePath);
            }
            catch (FileOrDirectoryException foe)
            {
                throw new FactoryException("Unable to getFileOrDirectoryImplementation for " + absolutePath, foe);
            }
        }

        public FileOrDirectory instantiate(URI absolutePath) throws FactoryException
        {
            // Only the URI's path is used; its scheme and host are ignored.
            return instantiate(absolutePath.getPath());
        }

        public Device getDevice()
        {
            return FTPDeviceImpl.this;
        }
    }

    /**
     * Shows the descriptor's URI. If building it fails, the exception's message is returned
     * instead.
     */
    public String toString()
    {
        try
        {
            return getFTPDescriptor().toURI().toString();
        }
        catch (Exception mue)
        {
            return mue.getMessage();
        }
    }

    /**
     * Returns the calling thread's own client, not a pooled one.
     */
    public FTPClient getFTPClientDelegate() throws FTPException
    {
        return getFTPClient();
    }

    /**
     * The first registration for a full name wins, and later ones are ignored.
     */
    public void registerFileForDeletionOnExit(FTPFileOrDirectoryImpl file)
    {
        if (getDeletionMap().containsKey(file.getFullName()))
        {
            return;
        }
        getDeletionMap().put(file.getFullName(), file);
    }

    /**
     * Entries that are existing files are removed directly; everything else is removed recursively
     * as a directory. The whole loop is inside one try block, so the first failure is logged and
     * the remaining entries are skipped.
     */
    private void deleteFilesOnExit()
    {
        /* Wipe out everything that was 'registered for exit' */
        if (this.deletionMap == null)
        {
            log.debug("Nothing to delete - nothing registered");
            return;
        }

        try
        {
            Iterator iter = getDeletionMap().keySet().iterator();
            FTPFileOrDirectoryImpl entry;
            while (iter.hasNext())
            {
                entry = (FTPFileOrDirectoryImpl) getDeletionMap().get(iter.next());
                log.debug("Attempting to delete entry: " + entry.getFullName());
                /* Existing files are removed directly */
                if (entry.isFile() && entry.exists())
                {
                    entry.remove();
                }
                else
                {
                    /* Otherwise remove it recursively as a directory */
                    entry.recursiveRemove();
                }
            }
        }
        catch (Exception ex)
        {
            //This is in a 'best-efforts' basis only                
            log.error("Error deleting deleteFilesOnExit()", ex);
        }
    }

    private synchronized Map<String, FTPFileOrDirectory> getDeletionMap()
    {
        if (this.deletionMap == null)
        {
            /* Created lazily on first use */
            deletionMap = new HashMap<String, FTPFileOrDirectory>();
        }
        return this.deletionMap;
    }

    /**
     * Always throws; this device offers no temporary directory.
     */
    public Directory getTemporaryDirectory() throws FactoryException
    {
        throw new FactoryException("Not implemented");
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof FTPDeviceImpl))
        {
            return false;
        }

        final FTPDeviceImpl ftpDevice = (FTPDeviceImpl) o;

        if (descriptor != null ? !descriptor.equals(ftpDevice.descriptor) : ftpDevice.descriptor != null)
        {
            return false;
        }
        if (rootDirName != null ? !rootDirName.equals(ftpDevice.rootDirName) : ftpDevice.rootDirName != null)
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        int result;
        // Uses the same two fields as equals, combined with multiplier 29, so equal devices hash
        // alike.
        result = 29 + (rootDirName != null ? rootDirName.hashCode() : 0);
        result = 29 * result + (descriptor != null ? descriptor.hashCode() : 0);
        return result;
    }

    /**
     * Checks the reply code of the last command on the calling thread's client. On failure, the
     * message joins every reply line, as in "Unable to complete command LOGIN, 530 Login
     * incorrect."
     */
    public void assertFTPCommandCompletedOK(String command) throws FTPException
    {
        if (!FTPReply.isPositiveCompletion(getFTPClient().getReplyCode()))
        {
            String message = "Unable to complete command " + command;
            String[] replyStrings = getFTPClient().getReplyStrings();
            int i = 0;
            do
            {
                message += ", " + replyStrings[i++];
            }
            while (i < replyStrings.length);

            throw new FTPException(message);
        }
    }

    /**
     * Manages the pooled clients' lifecycle. makeObject connects and logs in a new client.
     * activateObject reconnects one that has dropped before it is lent out, and destroyObject logs
     * out and disconnects. Pooled clients get binary mode but not the listing options or root
     * discovery.
     */
    private final class FTPClientObjectFactory extends BasePoolableObjectFactory
    {
        public void activateObject(Object obj) throws Exception
        {
            FTPClient client = (FTPClient) obj;

            if (!client.isConnected())
            {
                connectAndLogin(client);
            }
        }

        public void destroyObject(Object obj) throws Exception
        {
            FTPClient client = (FTPClient) obj;

            if (client.isConnected())
            {
                client.logout();
                client.disconnect();
            }
        }

        private void connectAndLogin(FTPClient client) throws SocketException, IOException
        {
            // Without this check, a refused login would leave an unauthenticated client in the
            // pool. On refusal the client is disconnected and an IOException carrying the server's
            // reply is thrown.
            connectClient(client);
            // A refused login would put an unauthenticated client into the pool.
            if (!client.login(getFTPDescriptor().getUsername(), getFTPDescriptor().getPassword()))
            {
                String reply = client.getReplyString();
                client.disconnect();
                throw new IOException(reply);
            }
            client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        }

        public Object makeObject() throws Exception
        {
            FTPClient client = new FTPClient();
            client.addProtocolCommandListener(FTPDeviceImpl.this);
            connectAndLogin(client);
            return client;
        }
    }

    /**
     * Sends SITE HELP on this thread's client while a temporary listener collects the reply lines,
     * then looks for a whitespace-separated token "ln", ignoring case. A reply line "214 CHMOD LN
     * UMASK" yields true. Any failure is logged and gives false. The result is computed once and
     * then cached.
     */
    public synchronized boolean supportsSiteLN()
    {
        if (!siteCommandParsed)
        {
            supportsSiteLinks = false;

            try
            {
                SiteHelpCommandListener listener = new SiteHelpCommandListener();

                try
                {
                    getFTPClient().addProtocolCommandListener(listener);
                    getFTPClient().site("help");

                    // check list of commands we can send...
                    for (String message : listener.getMessages())
                    {
                        StringTokenizer tokenizer = new StringTokenizer(message);
                        while (tokenizer.hasMoreTokens())
                        {
                            String token = tokenizer.nextToken();
                            if (token != null)
                            {
                                token = token.toLowerCase();

                                if ("ln".equals(token))
                                {
                                    supportsSiteLinks = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                finally
                {
                    // Removed in finally, so later replies on this client are not collected.
                    getFTPClient().removeProtocolCommandListener(listener);
                }
            }
            catch (Exception e)
            {
                log.debug("Site help failed", e);
            }

            siteCommandParsed = true;
        }

        return supportsSiteLinks;
    }

    /**
     * Records the text of every reply received while it is registered; sent commands are ignored.
     */
    private final class SiteHelpCommandListener implements ProtocolCommandListener
    {
        private List<String> messages = new ArrayList<String>();

        public void protocolCommandSent(ProtocolCommandEvent event)
        {
        }

        public void protocolReplyReceived(ProtocolCommandEvent event)
        {
            messages.add(event.getMessage());
        }

        public List<String> getMessages()
        {
            return messages;
        }
    }

}
