/*
 * Checks the figures reported by native device operations against java.io.File for a temporary
 * folder. The native library must be loaded before any test runs. A device resolved through the
 * factory must report that it is mounted, give the exact total space, and give free space within
 * one percent of that total. Operations built directly on a plain directory report it as not
 * mounted with zero capacity, and a missing path fails.
 */
package tcdc.common.beans.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcdc.common.beans.device.local.MountableDevice;
import tcdc.common.exception.CommonException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.NativeLibraryFactory;

/**
 * Free space, capacity and mounted state through the native library (run with libDA4 on
 * java.library.path).
 */
public class NativeDeviceOperationsNativeTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void configure() throws Exception {
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
		assertTrue("libDA4 is not loaded", NativeLibraryFactory.getInstance().nativeLibraryLoaded());
	}

	@Test
	public void mountedDeviceReportsItsFileSystemFigures() throws Exception {
		MountableDevice device = (MountableDevice) FactoryFactory.getDeviceFactory()
				.getFileOrDirectoryFor(temp.getRoot().getPath()).getDevice();
		// Asserting the implementation type first makes sure the figures below come from the
		// native operations.
		assertTrue(NativeLibraryFactory.getInstance().getDeviceOperationsImplementation(device)
				instanceof NativeDeviceOperationsImpl);
		java.io.File mountPoint = new java.io.File(device.getMountableDeviceDescriptor().getMountPoint());

		assertTrue(device.isMounted());
		assertEquals(mountPoint.getTotalSpace(), device.getCapacity());
		// Free space can change between the two reads, so it only has to match within one percent
		// of the total.
		assertEquals(mountPoint.getUsableSpace(), device.getFreeSpace(), mountPoint.getTotalSpace() / 100.0);
	}

	@Test
	public void plainDirectoryIsNotMountedAndHasNoCapacity() throws Exception {
		NativeDeviceOperationsImpl operations = new NativeDeviceOperationsImpl(temp.getRoot().getPath());
		assertFalse(operations.isMounted());
		assertEquals(0, operations.getCapacity());
	}

	@Test(expected = CommonException.class)
	public void freeSpaceOfMissingPathThrows() throws Exception {
		new NativeDeviceOperationsImpl(temp.getRoot().getPath() + "/missing").getFreeSpace();
	}
}
