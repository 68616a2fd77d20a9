/*
 * Integration tests of FTPDevice against an Apache FtpServer that runs on loopback for the whole
 * class. Setup writes fixture files and directories into the test user's home before the server
 * starts, and each test uses its own paths there and checks results directly on disk through
 * onServer. Most tests get the device for the loopback address as tester through the factory,
 * which the tests expect to cache. Tests that need another user, wrong credentials or other
 * options use the host name or another port instead, and they expire that cached device in a
 * finally block. Several tests arrange the FTP client's current directory on purpose, to show that
 * operations use the path of the Directory or File rather than where the client last was.
 */
package tcdc.common.beans.device.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.descriptor.TestException;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.RemoveException;
import tcdc.common.exception.RenameException;
import tcdc.common.factory.DeviceFactory;
import tcdc.common.factory.FactoryFactory;

/**
 * FTP tests against an Apache FtpServer embedded on loopback: a user with write permission whose
 * home is a temporary folder, a user without it, one listener on a free port and one, under the
 * loopback's host name, that refuses active mode.
 */
public class FTPDeviceTest
{
    /**
     * Made before startServer runs and deleted after the last test; it holds the user's home and
     * local copies.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every listener and passive data address uses this, so the server can be reached only from
     * this host.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static java.io.File home;
    private static FtpServer server;
    /**
     * Both ports are chosen by the system because the listeners ask for port 0, and they are read
     * back after the server starts.
     */
    private static int port;
    private static int passiveOnlyPort;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Every fixture path below is relative to this folder, which is also the FTP root the
        // users see.
        home = folder.newFolder("home");
        // Made before any listing is cached; names ending in "/" are directories.
        for (String path : new String[] {"listed.txt", "look/a.txt", "look/sub/x/", "ren/old.txt", "rm/file.txt",
            "rm/tree/a/b.txt", "rm/empty/", "uri/in.txt", "gone/x.txt", "cached/one.txt", "logged/", "passive/p.txt",
            "refused/r.txt", "stale/a.txt", "rootren.txt"})
        {
            // A trailing slash makes a directory; any other path gets the 3 bytes "abc", which is
            // why size checks on fixtures expect 3.
            if (path.endsWith("/"))
            {
                onServer(path).mkdir();
            }
            else
            {
                Files.write(onServer(path).toPath(), "abc".getBytes(StandardCharsets.UTF_8));
            }
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        // The "default" listener allows active data connections and "passiveOnly" does not.
        serverFactory.addListener("default", listener(true));
        serverFactory.addListener("passiveOnly", listener(false));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        // At 4 MB/s the server is still storing a large upload when the client has sent it all.
        authorities.add(new TransferRatePermission(0, 4000000));
        user.setAuthorities(authorities);
        users.save(user);
        // Copies tester's password and home but has no authorities, so this user lacks
        // WritePermission and the server refuses its uploads.
        BaseUser reader = new BaseUser(user);
        reader.setName("reader");
        reader.setAuthorities(new ArrayList<Authority>());
        users.save(reader);
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
        server.start();
        // Read only after start, since port 0 is resolved to a real port when the listener binds.
        port = serverFactory.getListener("default").getPort();
        passiveOnlyPort = serverFactory.getListener("passiveOnly").getPort();
        // Runs after the server is up and before any test asks the factory for a descriptor or
        // device.
        FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    private static org.apache.ftpserver.listener.Listener listener(boolean activeEnabled)
    {
        // The passive and external addresses are both the loopback's numeric address, so PASV
        // replies send the client back to loopback.
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setActiveEnabled(activeEnabled);
        data.setPassiveAddress(LOOPBACK.getHostAddress());
        data.setPassiveExternalAddress(LOOPBACK.getHostAddress());
        ListenerFactory factory = new ListenerFactory();
        factory.setServerAddress(LOOPBACK.getHostAddress());
        // Port 0 lets the system choose a free port.
        factory.setPort(0);
        factory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        return factory.createListener();
    }

    private static FTPDeviceDescriptor descriptor(String host, int descriptorPort)
    {
        // Always user tester with password secret; the host string chosen by the caller decides
        // which cached device a test gets.
        return FactoryFactory.getDescriptorFactory().getFTPDescriptor(host, descriptorPort, "tester", "secret");
    }

    private static FTPDevice device() throws Exception
    {
        // Uses the numeric address, so every test that calls this shares the tester device the
        // factory caches for it.
        return (FTPDevice) FactoryFactory.getDeviceFactory().getDevice(descriptor(LOOPBACK.getHostAddress(), port));
    }

    private static java.io.File onServer(String path) throws Exception
    {
        // Maps an FTP path to the file under home and makes its parent directories, so fixtures at
        // nested paths can be written directly.
        java.io.File file = new java.io.File(home, path);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Decodes only after the whole stream is read, so multi-byte characters are not split.
     */
    private static String read(File file) throws Exception
    {
        InputStream in = file.getReadStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read())
        {
            out.write(b);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static void write(File file, String text) throws Exception
    {
        // The upload ends only at close; anUploadTheServerFailsFailsTheClose shows a server
        // failure is reported there.
        OutputStream out = file.getWriteStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    @Test
    public void testsADescriptor() throws Exception
    {
        // Right credentials at the numeric address must pass.
        descriptor(LOOPBACK.getHostAddress(), port).test();
        // Uses the host name, so the wrong-password descriptor does not share the tester device
        // cached for the address.
        FTPDeviceDescriptor desc = descriptor(LOOPBACK.getHostName(), port);
        desc.setPassword("wrong");
        try
        {
            // A second failing attempt with the same descriptor shows that the first failure left
            // nothing behind that lets a later test succeed.
            for (int attempt = 0; attempt < 2; attempt++)
            {
                try
                {
                    desc.test();
                    fail("logged in with a wrong password, attempt " + attempt);
                }
                catch (TestException expected)
                {
                }
            }
        }
        finally
        {
            // Expired even if an assertion fails, so later tests on this host name and port start
            // without this device.
            FactoryFactory.getDeviceFactory().expireCacheForDevices(desc);
        }
    }

    @Test(expected = TestException.class)
    public void aServerThatRefusesTheConnectionFailsTheTest() throws Exception
    {
        // Binding port 0 and then closing gives a port number that nothing listens on.
        ServerSocket closed = new ServerSocket(0, 1, LOOPBACK);
        closed.close();
        FTPDeviceDescriptor desc = descriptor("127.0.0.2", closed.getLocalPort());
        try
        {
            desc.test();
        }
        finally
        {
            FactoryFactory.getDeviceFactory().expireCacheForDevices(desc);
        }
    }

    @Test
    public void listsTheRoot() throws Exception
    {
        Directory root = device().getRoot();
        assertTrue(root.exists());
        // listed.txt was written into home before the server started.
        assertNotNull(root.findFileNamed("listed.txt"));
    }

    @Test
    public void looksUpFilesAndDirectories() throws Exception
    {
        FTPDevice device = device();
        Directory look = device.getDirectoryNamedByPath("/look");
        // The child's full name is the parent's path plus its own name.
        assertEquals("/look/sub", look.getDirectoryNamed("sub").getFullName());
        // Lookups by kind return null for an entry of the other kind: a.txt is a file and sub is a
        // directory.
        assertNull(look.findDirectoryNamed("a.txt"));
        assertNull(look.findFileNamed("sub"));
        File a = device.getFileNamedByPath("/look/a.txt");
        assertEquals(3, a.size());
        // /look/sub/x exists because the fixture "look/sub/x/" was made as a directory.
        assertTrue(device.getDoesPathExist("/look/sub/x"));
        assertFalse(device.getDoesPathExist("/look/none"));
    }

    @Test
    public void createsDirectories() throws Exception
    {
        FTPDevice device = device();
        Directory made = device.getRoot().createDirectoryInDirectory("made");
        assertTrue(made.exists());
        // Checked on disk as well, so the result does not rely only on the device's own view.
        assertTrue(onServer("made").isDirectory());
        Directory deep = device.ensureDirectoryExists("/made/deep/er");
        assertEquals("/made/deep/er", deep.getFullName());
        assertTrue(onServer("made/deep/er").isDirectory());
        // Calling again on a path that exists returns the same full name.
        assertEquals(deep.getFullName(), device.ensureDirectoryExists("/made/deep/er").getFullName());
    }

    @Test
    public void createsAFileInASubdirectory() throws Exception
    {
        FTPDevice device = device();
        Directory dir = device.ensureDirectoryExists("/created");
        // Caches the listing of /created before the client is moved elsewhere.
        dir.getDirectoryContents();
        // Leaves the client in /look while the listing of /created stays cached.
        device.getDirectoryNamedByPath("/look/sub");
        File file = dir.createFileInDirectory("new.txt");
        assertTrue(file.exists());
        assertTrue(onServer("created/new.txt").isFile());
        // If the create used the client's current directory, the file would have landed in look
        // instead of created.
        assertFalse(onServer("look/new.txt").exists());
    }

    @Test
    public void writesAndReadsThroughThePooledClients() throws Exception
    {
        // instantiate gives a File for a path that was not listed before, so the write below makes
        // it.
        File file = device().getFileOrDirectoryFactory().instantiate("/written/w.txt");
        write(file, "written through FTP");
        assertEquals("written through FTP", new String(Files.readAllBytes(onServer("written/w.txt").toPath()), StandardCharsets.UTF_8));
        // "written through FTP" is 19 ASCII bytes.
        assertEquals(19, file.size());
        assertEquals("written through FTP", read(file));
    }

    @Test
    public void renames() throws Exception
    {
        File renamed = (File) device().getFileNamedByPath("/ren/old.txt").rename("new.txt");
        // The renamed file keeps its directory, /ren.
        assertEquals("/ren/new.txt", renamed.getFullName());
        assertTrue(renamed.exists());
        assertTrue(onServer("ren/new.txt").exists());
        assertFalse(onServer("ren/old.txt").exists());
    }

    @Test
    public void removesFilesAndDirectoryTrees() throws Exception
    {
        FTPDevice device = device();
        device.getFileNamedByPath("/rm/file.txt").remove();
        assertFalse(onServer("rm/file.txt").exists());
        device.getDirectoryNamedByPath("/rm/empty").remove();
        assertFalse(onServer("rm/empty").exists());
        Directory tree = device.getDirectoryNamedByPath("/rm/tree");
        try
        {
            // Removing a directory that still holds entries must throw RemoveException and leave
            // it in place.
            tree.remove();
            fail("removed a directory that is not empty");
        }
        catch (RemoveException expected)
        {
        }
        assertTrue(tree.exists());
        // Removes rm/tree together with a/b.txt.
        tree.recursiveRemove();
        assertFalse(onServer("rm/tree").exists());
        // The device must report the tree gone too, not only the disk.
        assertFalse(device.getDoesPathExist("/rm/tree"));
    }

    @Test
    public void resolvesAnFtpURI() throws Exception
    {
        // The returned device is not used; the call only makes sure it has been obtained through
        // the factory before the URI is resolved.
        device();
        // Carries user, password, numeric address and port, with /uri as the path to the
        // directory.
        URI uri = new URI("ftp://tester:secret@" + LOOPBACK.getHostAddress() + ":" + port + "/uri");
        FileOrDirectory dir = FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(uri);
        assertTrue(dir.isDirectory());
        assertNotNull(dir.findFileNamed("in.txt"));
    }

    @Test
    public void copiesFromTheLocalDriveToFTPAndBack() throws Exception
    {
        DeviceFactory factory = FactoryFactory.getDeviceFactory();
        java.io.File local = folder.newFile("local.txt");
        Files.write(local.toPath(), "copied".getBytes(StandardCharsets.UTF_8));
        File source = factory.getFileOrDirectoryFor(local.getAbsolutePath());
        Directory target = device().ensureDirectoryExists("/copy");
        // No name is given, so the copy keeps the local name local.txt.
        File copy = source.copyTo(target);
        assertEquals("copied", read(copy));
        Directory back = factory.getFileOrDirectoryFor(folder.newFolder("back").getAbsolutePath());
        File returned = copy.copyTo(back);
        // back is a local directory, so its full name is a path on the local drive.
        assertEquals("copied", new String(Files.readAllBytes(new java.io.File(back.getFullName(), "local.txt").toPath()), StandardCharsets.UTF_8));
        // "copied" is 6 bytes.
        assertEquals(6, returned.size());
    }

    @Test
    public void aDirectoryRemovedOnTheServerRaisesAnError() throws Exception
    {
        FTPDevice device = device();
        Directory gone = device.getDirectoryNamedByPath("/gone");
        // The only entry is x.txt.
        assertEquals(1, gone.getDirectoryContents().size());
        onServer("gone/x.txt").delete();
        onServer("gone").delete();
        // Without this the cached listing would still be returned and no server error would show.
        device.getCache().expireContentAt(gone);
        try
        {
            gone.getDirectoryContents();
            fail("listed a directory that is gone");
        }
        catch (CommonException expected)
        {
        }
        for (int attempt = 0; attempt < 2; attempt++)
        {
            try
            {
                gone.createFileInDirectory("y.txt");
                fail("created a file in a directory that is gone");
            }
            catch (CommonException expected)
            {
            }
            // The first attempt finds the server still in /gone, the second in /look.
            device.getDirectoryNamedByPath("/look/sub");
        }
        // Shows that neither attempt created y.txt in the directory the client was left in.
        assertFalse(onServer("look/y.txt").exists());
    }

    @Test
    public void keepsListingsUntilExpired() throws Exception
    {
        FTPDevice device = device();
        Directory dir = device.getDirectoryNamedByPath("/cached");
        // The only entry is one.txt.
        assertEquals(1, dir.getDirectoryContents().size());
        onServer("cached/two.txt").createNewFile();
        // two.txt now exists on disk, but the listing is still served from the cache.
        assertEquals(1, dir.getDirectoryContents().size());
        device.getCache().expireContentAt(dir);
        // After expiry the listing is fetched again and shows both files.
        assertEquals(2, dir.getDirectoryContents().size());
    }

    @Test
    public void logsTheProtocol() throws Exception
    {
        final List<String> lines = new ArrayList<String>();
        // Protocol lines are logged under the FTPClientLogger class; the appender gathers every
        // message as text.
        Logger logger = Logger.getLogger(FTPClientLogger.class);
        AppenderSkeleton appender = new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                lines.add(String.valueOf(event.getMessage()));
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        };
        logger.addAppender(appender);
        // DEBUG is needed here for the protocol lines to reach the appender.
        logger.setLevel(Level.DEBUG);
        try
        {
            device().getDirectoryNamedByPath("/logged").getDirectoryContents();
        }
        finally
        {
            logger.removeAppender(appender);
            // A null level makes the logger use its parent's level again, which undoes the change
            // above for later tests.
            logger.setLevel(null);
        }
        // Sent commands appear prefixed with "--> " and server replies with "<-- ", such as the
        // 250 that answers CWD.
        assertTrue(lines.toString(), lines.toString().contains("--> CWD"));
        assertTrue(lines.toString(), lines.toString().contains("<-- 250"));
    }

    @Test
    public void worksInPassiveMode() throws Exception
    {
        // The passiveOnly listener refuses active mode, so the transfers below succeed only if the
        // descriptor's passive setting is used.
        FTPDeviceDescriptor desc = descriptor(LOOPBACK.getHostName(), passiveOnlyPort);
        desc.setPassive(true);
        try
        {
            FTPDevice device = (FTPDevice) FactoryFactory.getDeviceFactory().getDevice(desc);
            File file = device.getDirectoryNamedByPath("/passive").getFileNamed("p.txt");
            write(file, "passive");
            assertEquals("passive", read(file));
            // After finishing with the device it must report being disconnected.
            device.finishedWithDevice(true, null);
            assertFalse(device.isConnected());
        }
        finally
        {
            FactoryFactory.getDeviceFactory().expireCacheForDevices(desc);
        }
    }

    @Test(timeout = 20000)
    public void aSilentServerTimesOut() throws Exception
    {
        // The socket listens but is never accepted from and never sends an FTP greeting; the 20 s
        // test timeout bounds any hang.
        ServerSocket silent = new ServerSocket(0, 1, LOOPBACK);
        FTPDeviceDescriptor desc = descriptor(LOOPBACK.getHostName(), silent.getLocalPort());
        desc.setTimeout(1);
        try
        {
            desc.test();
            fail("connected to a server that never answers");
        }
        catch (TestException expected)
        {
        }
        finally
        {
            FactoryFactory.getDeviceFactory().expireCacheForDevices(desc);
            // Closed only after the test, so the socket stays silent for the whole attempt.
            silent.close();
        }
    }

    @Test
    public void aCorrectedPasswordPassesTheTest() throws Exception
    {
        FTPDeviceDescriptor wrong = descriptor(LOOPBACK.getHostName(), port);
        wrong.setPassword("wrong");
        try
        {
            wrong.test();
            fail("logged in with a wrong password");
        }
        catch (TestException expected)
        {
        }
        // A new descriptor with the right password on the same host and port must pass right after
        // the failed one.
        FTPDeviceDescriptor corrected = descriptor(LOOPBACK.getHostName(), port);
        try
        {
            corrected.test();
        }
        finally
        {
            FactoryFactory.getDeviceFactory().expireCacheForDevices(corrected);
        }
    }

    @Test(timeout = 20000)
    public void refusedTransfersGiveTheClientBack() throws Exception
    {
        // Under the host name, so the device cached for the address stays the tester's.
        FTPDeviceDescriptor desc = FactoryFactory.getDescriptorFactory().getFTPDescriptor(LOOPBACK.getHostName(), port, "reader", "secret");
        try
        {
            // Resolved while the file still exists; it is deleted on disk just below.
            File file = ((FTPDevice) FactoryFactory.getDeviceFactory().getDevice(desc)).getFileNamedByPath("/refused/r.txt");
            onServer("refused/r.txt").delete();
            // Eleven writes and eleven reads alternate, and each must fail, so refused transfers
            // must hand their clients back for the next attempt to get one.
            for (int attempt = 0; attempt < 22; attempt++)
            {
                try
                {
                    if (attempt % 2 == 0) file.getWriteStream(); else file.getReadStream();
                    fail("a refused transfer gave a stream, attempt " + attempt);
                }
                catch (CommonException expected)
                {
                    // Downloads fail because the file is gone and uploads because reader lacks
                    // write permission; both are expected to carry a 550 reply.
                    assertTrue(String.valueOf(expected.getCause()), expected.getCause().getMessage().contains("550"));
                }
            }
        }
        finally
        {
            FactoryFactory.getDeviceFactory().expireCacheForDevices(desc);
        }
    }

    @Test
    public void sizeAfterAWriteIsTheWrittenLength() throws Exception
    {
        File file = device().getFileOrDirectoryFactory().instantiate("/big.bin");
        OutputStream out = file.getWriteStream();
        // At the 4000000 bytes per second set for tester, the server needs about a second to store
        // these 4000000 bytes, so the size check depends on close waiting for the server.
        out.write(new byte[4000000]);
        out.close();
        assertEquals(4000000, file.size());
    }

    @Test
    public void listingsShowChangesMadeThroughTheLibrary() throws Exception
    {
        Directory dir = device().getDirectoryNamedByPath("/stale");
        dir.createDirectoryInDirectory("x");
        dir.getFileNamed("a.txt").remove();
        // /stale held only a.txt; after adding x and removing a.txt the listing shows one entry
        // without any cache expiry.
        assertEquals(1, dir.getDirectoryContents().size());
    }

    @Test
    public void renamesInTheRoot() throws Exception
    {
        // A file in the root renames to "/rootnew.txt", with a single leading slash.
        assertEquals("/rootnew.txt", device().getFileNamedByPath("/rootren.txt").rename("rootnew.txt").getFullName());
    }

    @Test
    public void transfersOnALostConnectionGiveTheClientBack() throws Exception
    {
        FTPDeviceDescriptor desc = FactoryFactory.getDescriptorFactory().getFTPDescriptor(LOOPBACK.getHostName(), port, "reader", "secret");
        try
        {
            FTPDevice device = (FTPDevice) FactoryFactory.getDeviceFactory().getDevice(desc);
            File file = device.getFileNamedByPath("/listed.txt");
            for (boolean forRead : new boolean[] {true, false})
            {
                // The server closes the connection after QUIT, while the client still counts as connected.
                FTPClient lost = device.getFTPClientFor(forRead);
                // logout sends QUIT, so the server drops the connection while the client object
                // still counts as connected, and it goes back to the device below.
                lost.logout();
                device.returnFTPClient(lost, forRead);
                try
                {
                    if (forRead) file.getReadStream(); else file.getWriteStream();
                    fail("a transfer on a lost connection gave a stream");
                }
                catch (CommonException expected)
                {
                }
                // The same client object must come back from the device after the failed transfer,
                // for reads and for writes alike.
                assertSame(lost, device.getFTPClientFor(forRead));
            }
        }
        finally
        {
            FactoryFactory.getDeviceFactory().expireCacheForDevices(desc);
        }
    }

    @Test
    public void anUploadTheServerFailsFailsTheClose() throws Exception
    {
        // The server accepts the upload to a directory's path, then fails it with 551.
        OutputStream out = device().getFileOrDirectoryFactory().instantiate("/look/sub").getWriteStream();
        out.write('x');
        try
        {
            // The failure shows only at close, as an IOException whose message carries the 551
            // reply.
            out.close();
            fail("an upload the server failed closed as done");
        }
        catch (java.io.IOException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("551"));
        }
    }

    @Test
    public void aRenameWhoseDirectoryIsGoneRenamesNothingElse() throws Exception
    {
        // Two files with the same name in different directories, so a rename run in the wrong
        // directory would hit the other one.
        Files.write(onServer("twin/here/same.txt").toPath(), "here".getBytes(StandardCharsets.UTF_8));
        Files.write(onServer("twin/gone/same.txt").toPath(), "gone".getBytes(StandardCharsets.UTF_8));
        FTPDevice device = device();
        // Resolved while /twin/gone still exists.
        File stale = device.getFileNamedByPath("/twin/gone/same.txt");
        // Leaves the client in /twin/here.
        device.getDirectoryNamedByPath("/twin/here").getDirectoryContents();
        onServer("twin/gone/same.txt").delete();
        onServer("twin/gone").delete();
        try
        {
            // The rename must fail with RenameException, because its directory has been deleted on
            // disk.
            stale.rename("other.txt");
            fail("renamed a file whose directory is gone");
        }
        catch (RenameException expected)
        {
        }
        // The file with the same name in the client's current directory must still be there.
        assertTrue(onServer("twin/here/same.txt").exists());
    }
}
