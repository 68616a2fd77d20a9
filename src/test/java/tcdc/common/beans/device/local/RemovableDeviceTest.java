/*
 * Tests removable floppy devices on temporary folders, along with the UserCommand runner. Before
 * each test the descriptor factory's commands are pointed at the device.sh test resource run by
 * /bin/sh, the free-space command is given 1000, and the request handler is saved for
 * resetHandler. swapVolumes installs a handler that answers each volume-change request by moving
 * the full mount folder to volumes/<n> and making an empty one. This lets the spanning tests check
 * how a written file is split.
 */
package tcdc.common.beans.device.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcdc.common.beans.descriptor.FloppyDeviceDescriptor;
import tcdc.common.beans.device.JavaDeviceOperationImpl;
import tcdc.common.beans.device.commands.RemovableOperationsCommands;
import tcdc.common.beans.device.request.RemovableRequestHandler;
import tcdc.common.beans.device.request.SwingRemovableRequestHandler;
import tcdc.common.beans.device.request.VolumeChange;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.RequestHandlerFactory;
import tcdc.common.process.UserCommand;

/**
 * Floppy devices over temporary folders, with the stand-in device commands of the test data set
 * on the descriptor factory's commands.
 */
public class RemovableDeviceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RemovableOperationsCommands commands;
	private RemovableRequestHandler handler;

	@Before
	public void configure() throws Exception {
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
		handler = RequestHandlerFactory.getInstance().getImplementation();
		commands = (RemovableOperationsCommands) FactoryFactory.getDescriptorFactory().getCommands();
		// Each command runs the script with an action word and a {0} placeholder that the device
		// code fills in.
		String sh = "/bin/sh " + new File(getClass().getResource("/removable/device.sh").toURI()) + " ";
		commands.setMountCommand(sh + "mount {0}");
		commands.setUnmountCommand(sh + "umount {0}");
		commands.setIsMountedCommand(sh + "isMounted {0}");
		commands.setEjectCommand(sh + "eject {0}");
		commands.setFreeSpaceCommand(sh + "free 1000 {0}");
	}

	@After
	public void resetHandler() {
		RequestHandlerFactory.getInstance().setImplementation(handler);
	}

	private RemovableDeviceImpl floppy(File mountPoint) throws Exception {
		FloppyDeviceDescriptor desc = FactoryFactory.getDescriptorFactory().getUnixFDDDescriptor();
		desc.setMountPoint(mountPoint.getAbsolutePath());
		RemovableDeviceImpl device = (RemovableDeviceImpl) FactoryFactory.getDeviceFactory().getDevice(desc);
		// the command-based operations, whether or not a native library is loaded
		device.setDeviceOperations(new JavaDeviceOperationImpl(desc.getMountPoint()));
		return device;
	}

	@Test
	public void mountUnmountAndEjectRunTheConfiguredCommands() throws Exception {
		File mountPoint = tmp.newFolder("floppy");
		RemovableDeviceImpl device = floppy(mountPoint);
		// A fresh folder starts unmounted; autoMount, unmount and mount change its state through
		// the script, and eject leaves a ".ejected" marker beside the mount folder.
		assertFalse(device.isMounted());
		device.autoMount();
		assertTrue(device.isMounted());
		device.unmount();
		assertFalse(device.isMounted());
		device.mount();
		device.eject();
		assertFalse(device.isMounted());
		assertTrue(new File(mountPoint + ".ejected").exists());
	}

	@Test
	public void userCommandKeepsOptionsNumbersAndRelativePaths() throws Exception {
		// Commas, colons, equals signs and numbers stay inside their arguments, and the quotes
		// around 'a b' are removed, so echo prints the arguments joined by single spaces.
		UserCommand echo = new UserCommand("/bin/echo -o loop,ro 5 -dev=ATAPI:1,0,0 'a b'");
		assertEquals(0, echo.run());
		assertEquals("-o loop,ro 5 -dev=ATAPI:1,0,0 a b\n", echo.getStdOutBuffer().toString());
		// The relative script path is resolved from the working directory, and the script prints
		// true for "/".
		UserCommand relative = new UserCommand("./scripts/isMounted.pl /");
		assertEquals(0, relative.run());
		assertEquals("true\n", relative.getStdOutBuffer().toString());
	}

	@Test
	public void userCommandKeepsEveryPrintableCharInAnArgument() throws Exception {
		// None of these shell characters is treated specially; the argument reaches echo whole.
		UserCommand echo = new UserCommand("/bin/echo dir/a+b@%(1)#!$&*;<>?[]^`{|}.txt");
		assertEquals(0, echo.run());
		assertEquals("dir/a+b@%(1)#!$&*;<>?[]^`{|}.txt\n", echo.getStdOutBuffer().toString());
	}

	/** The user ejects each full volume (its files go to volumes/<n>) and loads an empty one. */
	private List<String> swapVolumes(final File mountPoint, final File volumes) {
		final List<String> requests = new ArrayList<String>();
		RequestHandlerFactory.getInstance().setImplementation(request -> {
			// requests.size() is read before the add, so it is 0 for the first swap and 1 for the
			// second, sending the full volumes to volumes/0 and volumes/1.
			File full = new File(volumes, String.valueOf(requests.size()));
			assertTrue(mountPoint.renameTo(full) && mountPoint.mkdir());
			requests.add(((VolumeChange) request).getMessage());
		});
		return requests;
	}

	@Test
	public void fileWrittenAcrossVolumesKeepsItsName() throws Exception {
		final File mountPoint = tmp.newFolder("floppy");
		final File volumes = tmp.newFolder("volumes");
		// Checked before swapVolumes replaces the handler, so this is the handler resetHandler
		// restores.
		assertTrue(handler instanceof SwingRemovableRequestHandler); // the shipped context's own
		List<String> requests = swapVolumes(mountPoint, volumes);
		RemovableDeviceImpl device = floppy(mountPoint);
		device.startingWithDevice();
		try (OutputStream out = device.getRoot().createFileInDirectory("big.bin").getWriteStream()) {
			// 2500 bytes at 1000 per volume give parts of 1000, 1000 and 500: two swaps, with
			// requests for volumes 2 and 3.
			out.write(new byte[2500]);
		}
		assertEquals(Arrays.asList("Please load volume 2 into the device", "Please load volume 3 into the device"),
				requests);
		assertEquals(1000, new File(volumes, "0/big.bin (part 0)").length());
		assertEquals(1000, new File(volumes, "1/big.bin (part 1)").length());
		// The last part, on the loaded volume, keeps the plain name with no part suffix and is the
		// only entry there.
		assertEquals(Arrays.asList("big.bin"), Arrays.asList(mountPoint.list()));
		assertEquals(500, new File(mountPoint, "big.bin").length());
	}

	@Test
	public void partsOfAFileInAFolderStayInThatFolder() throws Exception {
		File mountPoint = tmp.newFolder("floppy");
		File volumes = tmp.newFolder("volumes");
		swapVolumes(mountPoint, volumes);
		RemovableDeviceImpl device = floppy(mountPoint);
		device.startingWithDevice();
		try (OutputStream out = device.getRoot().createDirectoryInDirectory("sub").createFileInDirectory("big.bin")
				.getWriteStream()) {
			out.write(new byte[2500]);
		}
		// The second part is inside sub on volume 1 and the last part inside sub on the loaded
		// folder, so the file's folder is made on each volume.
		assertEquals(1000, new File(volumes, "1/sub/big.bin (part 1)").length());
		assertEquals(500, new File(mountPoint, "sub/big.bin").length());
	}
}
