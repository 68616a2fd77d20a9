package tcdc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.local.MountableDevice;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CopyException;
import tcdc.common.factory.DescriptorFactory;
import tcdc.common.factory.DescriptorNotFoundException;
import tcdc.common.factory.DeviceFactory;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;

public class LocalDriveTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Directory dir;

	@BeforeClass
	public static void configure()
	{
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
	}

	@AfterClass
	public static void clear()
	{
		FactoryFactory.clear();
	}

	@Before
	public void setUp() throws Exception
	{
		dir = devices().getFileOrDirectoryFor(folder.getRoot().getCanonicalPath());
	}

	private static DeviceFactory devices()
	{
		return FactoryFactory.getDeviceFactory();
	}

	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			int c;
			while ((c = in.read()) != -1)
				out.write(c);
		}
		finally
		{
			in.close();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void write(OutputStream out, String text) throws Exception
	{
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private java.io.File newFile(String name, String text) throws Exception
	{
		java.io.File file = new java.io.File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void clearDropsTheContextUntilConfiguredAgain()
	{
		FactoryFactory.clear();
		try
		{
			FactoryFactory.getDeviceFactory();
			fail("the device factory was handed out after clear");
		}
		catch (RuntimeException expected)
		{
			// expected
		}
		finally
		{
			FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
		}
		assertTrue(FactoryFactory.getDeviceFactory() != null);
	}

	@Test
	public void discoveryFindsTheRootDrive() throws Exception
	{
		DescriptorFactory descriptors = FactoryFactory.getDescriptorFactory();
		MountableDeviceDescriptor root = (MountableDeviceDescriptor)descriptors.getDescriptorByName(DescriptorFactory.ROOT_DRIVE_DESC);
		assertEquals("/", root.getMountPoint());
		assertSame(root, descriptors.getDescriptorByMountPoint("/"));
		assertTrue(descriptors.getEveryDescriptor().contains(root));
	}

	@Test
	public void pathResolvesToItsDeviceAndEntry() throws Exception
	{
		String path = folder.getRoot().getCanonicalPath();
		Device device = devices().getDeviceForPath(path);
		assertSame(device, dir.getDevice());
		assertTrue(dir.isDirectory());
		assertEquals(path, dir.getFullName());
		assertTrue(path.startsWith(device.getRoot().getFullName()));
	}

	@Test
	public void listAndLookUp() throws Exception
	{
		java.io.File a = newFile("a.txt", "a");
		new java.io.File(folder.getRoot(), "sub").mkdir();
		Set<String> names = new HashSet<String>();
		for (FileOrDirectory entry : dir.getDirectoryContents())
			names.add(entry.getName());
		assertEquals(new HashSet<String>(java.util.Arrays.asList("a.txt", "sub")), names);
		assertTrue(dir.getFileNamed("a.txt").isFile());
		assertTrue(dir.getDirectoryNamed("sub").isDirectory());
		assertNull(dir.findFileNamed("missing"));
		assertNull(dir.findDirectoryNamed("a.txt"));
		Directory sub = dir.getDirectoryNamed("sub");
		newFile("sub.txt", "s");
		assertNull(sub.findFileNamed(sub.getFullName() + ".txt"));
		assertNull(sub.findFileNamed(sub.getFullName() + "/../a.txt"));
		try
		{
			dir.getFileNamed("missing");
			fail("a missing file was found");
		}
		catch (CommonException expected)
		{
			// expected
		}
		Device device = dir.getDevice();
		assertEquals("a.txt", device.getFileNamedByPath(a.getPath()).getName());
		assertTrue(device.getDoesPathExist(a.getPath()));
		assertFalse(device.getDoesPathExist(a.getPath() + ".missing"));
	}

	@Test
	public void entriesOfOnePathAreEqualAndHashAlike() throws Exception
	{
		String path = newFile("same.txt", "x").getPath();
		File first = devices().getFileOrDirectoryFor(path);
		File second = devices().getFileOrDirectoryFor(path);
		first.getAttributes();
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
	}

	@Test
	public void createFilesDirectoriesAndTemporaryOnes() throws Exception
	{
		assertTrue(dir.createFileInDirectory("new.txt").getDelegate().isFile());
		dir.createDirectoryInDirectory("made");
		assertTrue(new java.io.File(folder.getRoot(), "made").isDirectory());
		Directory nested = dir.getDevice().ensureDirectoryExists(dir.getFullName() + "/x/y");
		assertTrue(new java.io.File(folder.getRoot(), "x/y").isDirectory());
		assertEquals("y", nested.getName());
		File temporary = JavaFileOperations.createTemporaryFile(dir);
		assertTrue(temporary.getName().startsWith("da4_") && temporary.getDelegate().isFile());
		Directory system = JavaFileOperations.createTemporaryDirectory();
		try
		{
			assertEquals(dir.getDevice().getTemporaryDirectory().getFullName(), system.getParent().getFullName());
			assertTrue(system.isDirectory());
		}
		finally
		{
			system.remove();
		}
	}

	@Test
	public void writeReadFromAnOffsetAndAppend() throws Exception
	{
		File file = dir.createFileInDirectory("data.txt");
		write(file.getWriteStream(), "hello world");
		assertEquals("hello world", read(file.getReadStream()));
		assertEquals("world", read(file.getReadStream(6)));
		write(file.getAppendStream(), "!");
		assertEquals("hello world!", read(file.getReadStream()));
		write(file.getAppendStream(5), "!");
		assertEquals("hello!", read(file.getReadStream()));
	}

	@Test
	public void copyAndMove() throws Exception
	{
		File source = devices().getFileOrDirectoryFor(newFile("src.txt", "payload").getPath());
		Directory target = dir.createDirectoryInDirectory("target");
		File copy = source.copyTo(target, "copy.txt");
		assertEquals("payload", read(copy.getReadStream()));
		assertEquals("payload", read(copy.copyTo(target, "copy.txt").getReadStream()));
		assertTrue(source.exists());
		File moved = source.moveTo(target);
		assertEquals("payload", read(moved.getReadStream()));
		assertFalse(source.exists());
		try
		{
			devices().getFileOrDirectoryFor("/proc/self/mem").copyTo(target);
			fail("a copy whose read failed was reported as done");
		}
		catch (CopyException expected)
		{
			// expected
		}
	}

	@Test
	public void renameRemoveAndRecursiveRemove() throws Exception
	{
		File file = devices().getFileOrDirectoryFor(newFile("old.txt", "x").getPath());
		file.rename("new.txt");
		assertTrue(new java.io.File(folder.getRoot(), "new.txt").exists());
		assertFalse(new java.io.File(folder.getRoot(), "old.txt").exists());
		file.remove();
		assertFalse(file.exists());
		Directory tree = dir.createDirectoryInDirectory("tree");
		tree.createDirectoryInDirectory("branch").createFileInDirectory("leaf");
		tree.recursiveRemove();
		assertFalse(new java.io.File(folder.getRoot(), "tree").exists());
	}

	@Test
	public void attributesCompareAndSetTo() throws Exception
	{
		File older = devices().getFileOrDirectoryFor(newFile("older", "x").getPath());
		File newer = devices().getFileOrDirectoryFor(newFile("newer", "x").getPath());
		older.getDelegate().setLastModified(1000000000000L);
		Attributes attributes = newer.getAttributes();
		assertFalse(attributes.areAttributesEqual(older.getAttributes()).isEqual());
		assertFalse(attributes.equals(older));
		newer.setFileAttributes(older.getAttributes());
		assertTrue(attributes.areAttributesSemanticallyEqual(older.getAttributes()).isEqual());
		assertEquals(1000000000000L, newer.getDelegate().lastModified());
		assertEquals(1000000000000L, attributes.getLastModifiedDate().getTimeInMillis());
	}

	@Test
	public void freeSpaceCapacityAndMountThroughTheScripts() throws Exception
	{
		MountableDevice device = (MountableDevice)dir.getDevice();
		assertTrue(device.isMounted());
		long free = device.getFreeSpace();
		assertTrue(free > 0);
		assertTrue(device.getCapacity() >= free);
	}

	@Test
	public void theSameDescriptorGivesTheSameDevice() throws Exception
	{
		DeviceDescriptor root = FactoryFactory.getDescriptorFactory().getDescriptorByName(DescriptorFactory.ROOT_DRIVE_DESC);
		Device device = devices().getDevice(root);
		assertSame(device, devices().getDevice(root));
		assertSame(device, devices().getDeviceForPath("/"));
		try
		{
			devices().addFileOrDirectoryFactory(root.toURI(), device.getFileOrDirectoryFactory());
			fail("a second factory was accepted for " + root.toURI());
		}
		catch (FactoryException expected)
		{
			// expected
		}
		devices().expireCacheForDevices(root);
		Device renewed = devices().getDevice(root);
		assertNotSame(device, renewed);
		assertSame(renewed, devices().getDevice(root));
	}

	@Test
	public void addAndRemoveAUserDescriptor() throws Exception
	{
		DescriptorFactory descriptors = FactoryFactory.getDescriptorFactory();
		FTPDeviceDescriptor ftp = descriptors.getFTPDescriptor("localhost", 2121, "user", "secret");
		ftp.setName("Test FTP");
		descriptors.addUserDescriptor(ftp);
		assertSame(ftp, descriptors.getDescriptorByName("test ftp"));
		assertTrue(descriptors.getUserDescriptors().contains(ftp));
		descriptors.removeUserDescriptor(ftp);
		assertFalse(descriptors.getUserDescriptors().contains(ftp));
		try
		{
			descriptors.removeUserDescriptor(ftp);
			fail("a removed descriptor was removed again");
		}
		catch (DescriptorNotFoundException expected)
		{
			// expected
		}
	}
}
