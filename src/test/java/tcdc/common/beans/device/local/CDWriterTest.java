/*
 * Tests CD staging and burning. Files written to a CD device are staged in an update area beside
 * what the disc already holds, and they are burned into an image when the device is finished with.
 * Before each test the context is configured, the current request handler is saved for later
 * restoring, and cdrecord is linked from the stubs folder into a temporary folder. A disc folder
 * is also made, holding a state file that the tests set and read. stageAndBurn sets that state,
 * stages new.txt, checks the merged listing and free space, burns, and lists image.iso with
 * isoinfo.
 */
package tcdc.common.beans.device.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.beans.descriptor.CDROMDescriptorImpl;
import tcdc.common.beans.descriptor.SCSITarget;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.local.cdrom.CDROMDevice;
import tcdc.common.beans.device.request.LoadWritableCDMedia;
import tcdc.common.beans.device.request.RemovableRequest;
import tcdc.common.beans.device.request.RemovableRequestHandler;
import tcdc.common.factory.DescriptorFactoryImpl;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.RequestHandlerFactory;

/**
 * CD staging and burning with the real mkisofs and the cdrecord stand-in (stubs/cdrecord), whose
 * disc is kept beside a link to it in a temporary folder.
 */
public class CDWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File cdrecord;
	private File disc;
	private RemovableRequestHandler handler;

	@Before
	public void configure() throws Exception {
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
		handler = RequestHandlerFactory.getInstance().getImplementation();
		cdrecord = new File(tmp.getRoot(), "cdrecord");
		// The target is resolved against the working directory, so the tests expect stubs/cdrecord
		// to be reachable from where they run.
		Files.createSymbolicLink(cdrecord.toPath(), new File("stubs/cdrecord").getAbsoluteFile().toPath());
		disc = tmp.newFolder("disc");
	}

	@After
	public void resetHandler() {
		// The handler factory is reached through getInstance, so a handler set by one test would
		// otherwise remain for later tests.
		RequestHandlerFactory.getInstance().setImplementation(handler);
	}

	private CDROMDescriptor descriptor() throws Exception {
		File mountPoint = tmp.newFolder("cd");
		// old.txt plays the part of content already on the CD, so listings have to show it beside
		// the staged files.
		Files.write(new File(mountPoint, "old.txt").toPath(), "old".getBytes());
		CDROMDescriptor desc = FactoryFactory.getDescriptorFactory().getCDROMDeviceDescriptor(mountPoint.getPath(), 0);
		// Mounting is turned off because the mount point is a plain folder.
		desc.setPerformMounting(false);
		desc.setCdrecordCommand(cdrecord.getPath());
		return desc;
	}

	/** Stages new.txt on a CD device whose disc is in the given state, then burns it. */
	private void stageAndBurn(String discState) throws Exception {
		setDiscState(discState);
		CDROMDescriptor desc = descriptor();
		((DescriptorFactoryImpl) FactoryFactory.getDescriptorFactory()).setupCDTransports(Collections.singleton(desc));
		CDROMDevice device = (CDROMDevice) FactoryFactory.getDeviceFactory().getDevice(desc);
		try (OutputStream out = device.getRoot().createFileInDirectory("new.txt").getWriteStream()) {
			out.write("hello".getBytes());
		}
		Set<String> names = new TreeSet<String>();
		for (FileOrDirectory entry : device.getRoot().getDirectoryContents()) {
			names.add(entry.getName());
		}
		assertEquals("[new.txt, old.txt]", names.toString());
		// Staging the 5-byte "hello" lowers the free space by exactly 5; after burning, the update
		// area is empty and free space is back to full capacity.
		assertEquals(desc.getCapacityInBytes() - 5, device.getFreeSpace());

		device.finishedWithDevice(true, null);
		assertTrue(device.getUpdatePath().isEmpty());
		assertEquals(desc.getCapacityInBytes(), device.getFreeSpace());
		// The image has to list /new.txt alone, so only the staged file is burned and old.txt is
		// not.
		Process isoinfo = new ProcessBuilder("isoinfo", "-J", "-f", "-i", new File(disc, "image.iso").getPath()).start();
		try (Scanner listing = new Scanner(isoinfo.getInputStream(), "UTF-8")) {
			// The \A delimiter makes the whole output a single token.
			assertEquals("/new.txt", listing.useDelimiter("\\A").next().trim());
		}
	}

	private void setDiscState(String state) {
		try {
			Files.write(new File(disc, "state").toPath(), state.getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String discState() throws Exception {
		return new String(Files.readAllBytes(new File(disc, "state").toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void detectsTheWriterFromCdrecordOutput() throws Exception {
		CDROMDescriptor desc = descriptor();
		List<?> targets = desc.detectSCSITarget();
		assertEquals(1, targets.size());
		// The one target found has device "1,0,0".
		assertEquals("1,0,0", ((SCSITarget) targets.get(0)).getDevice());
		// ATAPI and SPTI come first; RSCSI and transports that cannot scan are left out
		assertEquals("ATAPI", ((CDROMDescriptorImpl) desc).getFirstWorkingTransport());
	}

	@Test
	public void stagedEntriesKeepWhatTheCDHolds() throws Exception {
		CDROMDescriptor desc = descriptor();
		assertTrue(new File(desc.getMountPoint(), "sub").mkdir());
		Files.write(new File(desc.getMountPoint(), "sub/a.txt").toPath(), "a".getBytes());
		CDROMDevice device = (CDROMDevice) FactoryFactory.getDeviceFactory().getDevice(desc);
		try (OutputStream out = device.getRoot().getFileNamed("old.txt").getAppendStream()) {
			out.write("+new".getBytes());
		}
		// Appending to old.txt leaves the staged copy in the update area holding the old content
		// followed by the new.
		assertEquals("old+new", new String(Files.readAllBytes(new File(device.getUpdatePath().getFullName(), "old.txt").toPath())));
		// Creating sub where the CD already has it gives a non-empty directory, so existing
		// contents show through.
		assertFalse(device.getRoot().createDirectoryInDirectory("sub").isEmpty());
		tcdc.common.beans.device.File a = device.getRoot().getFileNamed("sub/a.txt");
		// Setting a file's attributes from its own attributes leaves its size at 1 byte.
		a.setFileAttributes(a.getAttributes());
		assertEquals(1, a.size());
	}

	@Test
	public void usedRewritableDiscIsBlankedThenWritten() throws Exception {
		// the stand-in writes only onto a blank disc
		stageAndBurn("used-rw");
		assertEquals("used-rw", discState());
	}

	@Test
	public void usedCDRLeadsToARequestForBlankMedia() throws Exception {
		final List<RemovableRequest> requests = new ArrayList<RemovableRequest>();
		// Each request is recorded before the disc state is changed, so the count below shows
		// exactly one request was made.
		RequestHandlerFactory.getInstance().setImplementation(request -> {
			requests.add(request);
			setDiscState("blank"); // a blank CD-R is loaded
		});
		stageAndBurn("used");
		assertEquals(1, requests.size());
		assertTrue(requests.get(0) instanceof LoadWritableCDMedia);
		assertEquals("used", discState());
	}
}
