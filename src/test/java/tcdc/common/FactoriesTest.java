package tcdc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.pool.ObjectPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcdc.common.application.Application;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.descriptor.StandardDeviceDescriptor;
import tcdc.common.beans.descriptor.TestException;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.commands.JavaOperationsCommands;
import tcdc.common.beans.device.commands.MountableOperationsCommands;
import tcdc.common.beans.device.local.cdrom.CDROMDevice;
import tcdc.common.beans.io.LocalStreamReader;
import tcdc.common.factory.DefaultInformationProvider;
import tcdc.common.factory.DescriptorFactory;
import tcdc.common.factory.DeviceFactory;
import tcdc.common.factory.DeviceFactoryCache;
import tcdc.common.factory.DeviceNotFoundException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.InformationProviderFactory;
import tcdc.common.factory.ObjectPoolCache;
import tcdc.common.process.UserCommand;
import tcdc.common.util.EnvironmentSanityCheck;

public class FactoriesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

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

	private static DeviceFactory devices()
	{
		return FactoryFactory.getDeviceFactory();
	}

	private static void assertProgramExists(String command)
	{
		assertTrue(command, new File(command.substring(0, command.indexOf(' '))).isFile());
	}

	@Test
	public void theContextDiscoversTheCommands()
	{
		MountableOperationsCommands commands = FactoryFactory.getDescriptorFactory().getCommands();
		assertSame(FactoryFactory.getBeanFactory().getBean("commands"), commands);
		assertProgramExists(commands.getMountCommand("/m"));
		assertProgramExists(commands.getUnmountCommand("/m"));
		assertTrue(commands.getIsMountedCommand("/m").endsWith("isMounted.pl /m"));
		assertTrue(commands.getCapacityCommand("/m").endsWith("getCapacity.pl capacity /m"));
		assertTrue(commands.getFreeSpaceCommand("/m").endsWith("getCapacity.pl free /m"));
	}

	@Test
	public void commandsMissingTheirScriptsKeepTheirTemplatesAndEqualOnesHashAlike() throws Exception
	{
		JavaOperationsCommands commands = new JavaOperationsCommands();
		System.setProperty(Application.SCRIPT_DIR, folder.getRoot().getPath());
		try
		{
			commands.discoverCommands();
		}
		finally
		{
			System.clearProperty(Application.SCRIPT_DIR);
		}
		assertEquals("Capacity Command /m", commands.getCapacityCommand("/m"));
		try
		{
			commands.test();
			fail("the placeholder commands passed the test");
		}
		catch (TestException expected)
		{
			// expected
		}
		assertEquals(new JavaOperationsCommands().hashCode(), new JavaOperationsCommands().hashCode());
	}

	@Test
	public void localAndSystemDrivesResolveToTheDiscoveredRoot() throws Exception
	{
		DescriptorFactory descriptors = FactoryFactory.getDescriptorFactory();
		assertSame(descriptors.getSystemDescriptors(), descriptors.getSystemDescriptors());
		assertEquals(descriptors.getSystemDescriptors(), descriptors.discoverDevices());
		Device root = devices().getDeviceNamed("ROOT");
		assertSame(root, devices().getDevice(descriptors.getLocalDriveDescriptor(folder.getRoot().getPath())));
		assertSame(root, devices().getDevice(descriptors.getSystemDriveDescriptor()));
		assertEquals(DescriptorFactory.SYSTEM_DRIVE_DESC, descriptors.getSystemDriveDescriptor().getName());
		try
		{
			descriptors.getLocalDriveDescriptor(folder.getRoot().getPath() + "/missing");
			fail("a descriptor was built for a missing path");
		}
		catch (FactoryException expected)
		{
			// expected
		}
		FileOrDirectory dir = devices().getFileOrDirectoryFor(folder.getRoot().getPath());
		assertTrue(devices().createAttributes(dir).areAttributesEqual(dir.getAttributes()).isEqual());
	}

	@Test
	public void aProbedCDGetsItsDeviceWhenConfigured() throws Exception
	{
		File cd = new File("/cdrom");
		boolean made = cd.mkdir();
		try
		{
			clear();
			configure();
			assertTrue(devices().getDeviceForPath("/cdrom/a") instanceof CDROMDevice);
		}
		finally
		{
			if (made)
				cd.delete();
			clear();
			configure();
		}
	}

	@Test
	public void discoveryListsNoFileMountedFromADisk() throws Exception
	{
		String file = folder.newFile("mounted").getPath();
		assertEquals(0, new UserCommand("mount --bind " + file + " " + file).run());
		try
		{
			for (DeviceDescriptor d : FactoryFactory.getDescriptorFactory().discoverDevices())
				assertFalse(d.toString(), file.equals(((MountableDeviceDescriptor)d).getMountPoint()));
		}
		finally
		{
			new UserCommand("umount " + file).run();
		}
	}

	@Test
	public void aCDDescriptorGetsTheInstalledMkisofs() throws Exception
	{
		String mkisofs = FactoryFactory.getDescriptorFactory().getCDROMDeviceDescriptor(folder.getRoot().getPath(), 0)
				.getMkisofsCommand();
		assertTrue(mkisofs, new File(mkisofs).isFile());
	}

	@Test
	public void factoriesAreAddedRemovedAndServerDevicesReRegistered() throws Exception
	{
		Device root = devices().getDeviceNamed("Root");
		URI elsewhere = new URI("file://elsewhere.invalid/");
		devices().addFileOrDirectoryFactory(elsewhere, root.getFileOrDirectoryFactory());
		assertSame(root, devices().getDeviceForPath(elsewhere.resolve("/a/b")));
		devices().removeFileOrDirectoryFactory(elsewhere);
		assertNotFound(elsewhere);
		DescriptorFactory descriptors = FactoryFactory.getDescriptorFactory();
		FTPDeviceDescriptor old = descriptors.getFTPDescriptor("old.invalid", 2121, "user", "secret");
		FTPDeviceDescriptor now = descriptors.getFTPDescriptor("new.invalid", 2121, "user", "secret");
		devices().getDevice(old);
		descriptors.addUserDescriptor(old);
		try
		{
			assertSame(root, devices().getDeviceNamed("Root"));
		}
		finally
		{
			descriptors.removeUserDescriptor(old);
		}
		devices().reRegisterServerDescriptors(Arrays.asList(now));
		assertNotFound(old.toURI());
		assertSame(devices().getDevice(now), devices().getDeviceForPath(now.toURI()));
	}

	@Test
	public void theCacheIgnoresEvictionsWhenToldAndFindsAliasesInAnyCase() throws Exception
	{
		DeviceFactoryCache cache = new DeviceFactoryCache(new Object(), DeviceFactoryCache.IGNORE_EVICTION);
		URI uri = new URI("ftp://Host.invalid/a");
		cache.put(uri, devices().getDeviceNamed("Root").getFileOrDirectoryFactory());
		cache.expire(uri);
		assertTrue(cache.getDoesFactoryExistForURI(uri));
		cache.addHostAlias("Host.invalid", "Alias.invalid");
		assertSame(cache.get(uri), cache.get(new URI("ftp://alias.invalid/a/b")));
	}

	@Test
	public void descriptorsEqualButForTheirHostHashAlike() throws Exception
	{
		StandardDeviceDescriptor here = new StandardDeviceDescriptor();
		StandardDeviceDescriptor there = new StandardDeviceDescriptor();
		here.setMountPoint("/media/usb");
		there.setMountPoint("/media/usb");
		there.setHost(InetAddress.getByAddress(new byte[] {10, 0, 0, 2}));
		assertEquals(here, there);
		assertEquals(here.hashCode(), there.hashCode());
	}

	private static void assertNotFound(URI uri)
	{
		try
		{
			devices().getDeviceForPath(uri);
			fail("a device was found for " + uri);
		}
		catch (DeviceNotFoundException expected)
		{
			// expected
		}
	}

	@Test
	public void readerPoolsAreKeptPerURIUntilDoneWith() throws Exception
	{
		ObjectPoolCache pools = devices().getObjectPoolCache();
		URI uri = folder.getRoot().toURI();
		ObjectPool readers = pools.getReaderFor(uri);
		assertSame(readers, pools.getReaderFor(uri));
		assertTrue(readers.borrowObject() instanceof LocalStreamReader);
		pools.doneWithReadersFor(uri);
		assertFalse(pools.readerObjectPoolExistsFor(uri));
	}

	@Test
	public void platformFactsAndSettings() throws Exception
	{
		final String temporary = folder.getRoot().getCanonicalPath();
		InformationProviderFactory.getInstance().setFactoryInformationProvider(new DefaultInformationProvider()
		{
			public String getTemporaryDirectoryName()
			{
				return temporary;
			}
		});
		try
		{
			assertEquals(temporary, devices().getDeviceNamed("Root").getTemporaryDirectory().getFullName());
		}
		finally
		{
			InformationProviderFactory.getInstance().setFactoryInformationProvider(DefaultInformationProvider.getInstance());
		}
		assertEquals("scripts", Application.getInstance().getScriptDir());
		System.setProperty(Application.SCRIPT_DIR, "elsewhere");
		try
		{
			assertEquals("elsewhere", Application.getInstance().getScriptDir());
		}
		finally
		{
			System.clearProperty(Application.SCRIPT_DIR);
		}
		EnvironmentSanityCheck check = new EnvironmentSanityCheck();
		assertEquals(!check.performTest(), check.isError());
		assertFalse(check.getResults().isEmpty());
	}
}
