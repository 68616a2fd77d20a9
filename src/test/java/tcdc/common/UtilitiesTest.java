/*
 * Exercises small utility classes one at a time, each test building its own objects and checking
 * results with plain assertions. The thread tests run a Spinner that counts until it is stopped.
 * The override test makes its own application context and closes it in a finally block.
 */
package tcdc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import tcdc.common.beans.descriptor.CDROMDescriptorImpl;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptorImpl;
import tcdc.common.beans.descriptor.StandardDeviceDescriptor;
import tcdc.common.beans.descriptor.TestException;
import tcdc.common.collapse.Collapser;
import tcdc.common.collapse.TestCollapserListener;
import tcdc.common.factory.OverridableApplicationContext;
import tcdc.common.factory.URIFactory;
import tcdc.common.threading.BasicThreadingImplementation;
import tcdc.common.threading.ThreadingException;
import tcdc.common.util.ClonerImpl;
import tcdc.common.util.DescriptorUtil;
import tcdc.common.util.Resolver;
import tcdc.common.util.StringUtilities;
import tcdc.common.util.URIUtils;

public class UtilitiesTest
{
	/** Counts in a tight loop until told to stop. */
	static class Spinner extends BasicThreadingImplementation
	{
		/**
		 * Volatile so the test thread sees the increments made on the service thread while it
		 * polls for the first count.
		 */
		volatile long n;

		public void run()
		{
			// isRunning is checked on every pass, so the loop ends soon after stop is called.
			while (isRunning())
			{
				n++;
			}
		}

		protected String getThreadName()
		{
			return "spinner";
		}
	}

	@Test
	public void collapserMergesNeighbouringPathsThatShareParts() throws Exception
	{
		Collection result = Collapser.getInstance(new TestCollapserListener()).collapse(
			new ArrayList<String>(Arrays.asList("C:\\data\\a", "C:\\data\\b", "D:\\other")));
		assertEquals(Arrays.asList("C:\\data", "D:\\other"), result);
	}

	@Test
	public void threadLoopStopsOnStop() throws Exception
	{
		Spinner spinner = new Spinner();
		spinner.start();
		// Waits until the loop has counted at least once, so stop acts on a thread that is already
		// running, not one still starting.
		while (spinner.n == 0)
		{
			Thread.sleep(5);
		}
		spinner.stop();
		// Checked right after stop returns, so stop has to leave the service marked as not running
		// before it returns.
		assertFalse(spinner.isServiceRunning());
	}

	@Test
	public void secondStartIsRefused() throws Exception
	{
		Spinner spinner = new Spinner();
		spinner.start();
		try
		{
			spinner.start();
			fail("a running service was started twice");
		}
		catch (ThreadingException expected)
		{
			// expected
		}
		finally
		{
			// Stops the thread from the first start whether or not the second start threw, so no
			// spinner outlives the test.
			spinner.stop();
		}
	}

	@Test
	public void collateMessagesJoinsTheCauseChain()
	{
		TestException e = new TestException("A", new IOException("B", new RuntimeException((String)null)));
		// The chain A, B, then a null message gives "A\r - B": messages are joined with a carriage
		// return and " - ", and the null message adds nothing.
		assertEquals("A\r - B", e.collateMessages());
	}

	@Test
	public void ftpDescriptorsMatchAsDeviceWhateverTheirPassword()
	{
		FTPDeviceDescriptorImpl first = new FTPDeviceDescriptorImpl();
		FTPDeviceDescriptorImpl second = new FTPDeviceDescriptorImpl();
		// Two fresh descriptors are equal; a password makes them unequal but still the same
		// device, while a different port makes them different devices.
		assertTrue(first.equals(second));
		second.setPassword("secret");
		assertFalse(first.equals(second));
		assertTrue(first.isSameDevice(second));
		second.setPort(2121);
		assertFalse(first.isSameDevice(second));
	}

	@Test
	public void cdromDescriptorsCompareNullCommands()
	{
		CDROMDescriptorImpl first = new CDROMDescriptorImpl();
		CDROMDescriptorImpl second = new CDROMDescriptorImpl();
		first.setMountPoint("/mnt/cdrom");
		second.setMountPoint("/mnt/cdrom");
		// Only first has its mkisofs command nulled, so the pair is unequal in both directions
		// until second's is nulled too. A different name then breaks equality but not device
		// identity.
		first.setMkisofsCommand(null);
		assertFalse(first.equals(second));
		assertFalse(second.equals(first));
		second.setMkisofsCommand(null);
		assertTrue(first.equals(second));
		second.setName("other");
		assertFalse(first.equals(second));
		assertTrue(first.isSameDevice(second));
	}

	@Test
	public void clonerCopiesDeeplyAndCoercesStringProperties() throws Exception
	{
		FTPDeviceDescriptorImpl descriptor = new FTPDeviceDescriptorImpl();
		// The port is given as the string "2121" and read back as the int 2121, so the cloner
		// converts text to the property's type.
		new ClonerImpl().setPropertyOnObject(descriptor, "port", "2121");
		assertEquals(2121, descriptor.getPort());
		Object copy = descriptor.clone();
		assertNotSame(descriptor, copy);
		assertEquals(descriptor, copy);
	}

	@Test
	public void descriptorUtilFindsMountPointsAndDevices()
	{
		StandardDeviceDescriptor local = new StandardDeviceDescriptor();
		local.setMountPoint("/media/usb");
		List<DeviceDescriptor> descriptors = new ArrayList<DeviceDescriptor>();
		descriptors.add(new FTPDeviceDescriptorImpl());
		descriptors.add(local);
		assertTrue(DescriptorUtil.doesMountPtExitInDescriptorCollection(descriptors, "/media/usb"));
		// "/media" is a prefix of the stored mount point but does not match, so the lookup
		// compares whole mount points.
		assertFalse(DescriptorUtil.doesMountPtExitInDescriptorCollection(descriptors, "/media"));
		FTPDeviceDescriptorImpl other = new FTPDeviceDescriptorImpl();
		other.setPassword("secret");
		// other differs from the stored FTP descriptor only by its password, yet it counts as an
		// existing device.
		assertTrue(DescriptorUtil.descriptorExistsForThisDevice(descriptors, other));
	}

	@Test
	public void pathsAreNormalisedForURIsAndUNCPathsBecomeSmb()
	{
		// Each doubled backslash becomes a single slash and a leading slash is added.
		assertEquals("/dir/sub", URIFactory.ensurePathIsCorrectForURLConstruction("dir\\\\sub"));
		assertEquals("smb://server/share/dir/f", URIUtils.getSmbURIString("\\\\server\\share\\dir\\f"));
		// A UNC path with only server and share gains a trailing slash; a path that is not UNC
		// comes back unchanged.
		assertEquals("smb://server/share/", URIUtils.getSmbURIString("\\\\server\\share"));
		assertEquals("/tmp/x", URIUtils.getSmbURIString("/tmp/x"));
	}

	@Test
	public void resolverResolvesAddressesAndKeepsTheLocalHost() throws Exception
	{
		assertEquals("127.0.0.1", Resolver.getHostAddress(Resolver.resolve("127.0.0.1")));
		// Two calls return the same object, so the local host address is kept and handed out
		// again.
		assertSame(Resolver.getLocalHost(), Resolver.getLocalHost());
	}

	@Test
	public void stringUtilitiesEscapeBackslashesAndCompareIgnoringCase()
	{
		assertEquals("a\\\\b", StringUtilities.createPerlSafeExpression("a\\b"));
		// "/Data/x" starts with "/data" only when case is ignored.
		assertTrue(StringUtilities.stringStartsWith("/Data/x", "/data"));
	}

	@Test
	public void overridesShadowBeansUntilLoosened()
	{
		OverridableApplicationContext context = new OverridableApplicationContext(tcdc.common.factory.FactoryFactory.CONTEXT_NAME);
		try
		{
			Object original = context.getBean("devicefactory");
			Object replacement = new Object();
			context.override("devicefactory", replacement);
			assertSame(replacement, context.getBean("devicefactory"));
			// After looseOverride the bean fetched first comes back, so the override shadowed it
			// without replacing it.
			context.looseOverride("devicefactory");
			assertSame(original, context.getBean("devicefactory"));
		}
		finally
		{
			context.close();
		}
	}
}
