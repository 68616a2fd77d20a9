/*
 * Integration tests of a CIFS device against a Samba share. Class setup configures the factory
 * context, builds one descriptor from share settings and gets one Device that every test shares.
 * Before each test a new directory with a unique name is made at the share's root, and each test
 * works only inside it. Small helpers write and read UTF-8 text through the device's streams and
 * collect entry names. The tests cover listing, file contents, directory creation, rename,
 * removal, attributes, equality, smb URIs and copies between the local drive and the share.
 */
package tcdc.common.beans.device.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import tcdc.common.beans.descriptor.CIFSDescriptor;
import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.beans.device.attributes.JavaAttributesImplementation;
import tcdc.common.factory.DeviceFactory;
import tcdc.common.factory.FactoryFactory;

/**
 * Runs the CIFS tests against the Samba server that src/test/resources/samba/start-samba.sh
 * starts, with the share and user in samba.properties.
 */
public class CIFSDeviceTest {
	/**
	 * Shared by all tests; it also supplies the server and share used to build smb URIs.
	 */
	private static CIFSDescriptor descriptor;
	/**
	 * Obtained once per class from the device factory, so every test works through the same
	 * device.
	 */
	private static Device device;
	private Directory work;

	@BeforeClass
	public static void register() throws Exception {
		// Runs before the factory lookup at the end of this method.
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
		Properties settings = new Properties();
		settings.load(CIFSDeviceTest.class.getResourceAsStream("/samba/samba.properties"));
		// Copied over the file's values, so a system property such as smb.server given on the
		// command line replaces the value from samba.properties.
		settings.putAll(System.getProperties());
		descriptor = new CIFSDescriptor();
		descriptor.setServer(settings.getProperty("smb.server"));
		descriptor.setShare(settings.getProperty("smb.share"));
		descriptor.setUsername(settings.getProperty("smb.username"));
		descriptor.setPassword(settings.getProperty("smb.password"));
		device = factory().getDevice(descriptor);
	}

	private static DeviceFactory factory() {
		return FactoryFactory.getDeviceFactory();
	}

	@Before
	public void makeWorkDirectory() throws Exception {
		// The name is "t" plus the current nanoTime, giving each test its own empty directory;
		// tellsEmptyFromNonEmptyDirectories depends on starting empty.
		work = device.getRoot().createDirectoryInDirectory("t" + System.nanoTime());
	}

	/**
	 * Closes the stream before returning, so a later read or size sees the whole text.
	 */
	private File write(Directory dir, String name, String text) throws Exception {
		File file = dir.createFileInDirectory(name);
		OutputStream out = file.getWriteStream();
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * Reads one byte at a time until -1 and decodes only at the end, so a multi-byte UTF-8
	 * character is never split.
	 */
	private String read(File file) throws Exception {
		InputStream in = file.getReadStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			bytes.write(b);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private List<String> names(Directory dir) throws Exception {
		List<String> names = new ArrayList<String>();
		for (FileOrDirectory entry : dir.getDirectoryContents()) {
			names.add(entry.getName());
		}
		return names;
	}

	@Test
	public void descriptorTestReachesTheShare() throws Exception {
		descriptor.test();
	}

	@Test
	public void listsTheShare() throws Exception {
		// The work directory was made at the root just before this test, so the root's listing
		// must show it.
		assertTrue(names(device.getRoot()).contains(work.getName()));
	}

	@Test
	public void writesThenReadsAFile() throws Exception {
		write(work, "a.txt", "hello share");
		File file = work.getFileNamed("a.txt");
		// "hello share" is 11 ASCII characters, so 11 bytes in UTF-8.
		assertEquals(11, file.size());
		assertEquals("hello share", read(file));
	}

	@Test
	public void makesDirectories() throws Exception {
		Directory made = work.createDirectoryInDirectory("made");
		assertTrue(made.isDirectory());
		// The path is given relative to the root and both missing levels are made; the second call
		// below on the existing path must return the same full name.
		Directory deep = device.ensureDirectoryExists(work.getName() + "/x/y");
		assertTrue(deep.exists());
		assertEquals(work.getFullName() + "/x/y", deep.getFullName());
		assertEquals(deep.getFullName(), device.ensureDirectoryExists(work.getName() + "/x/y").getFullName());
	}

	@Test
	public void renamesAFile() throws Exception {
		write(work, "old.txt", "moved");
		File renamed = (File) work.getFileNamed("old.txt").rename("new.txt");
		assertEquals("new.txt", renamed.getName());
		assertEquals("moved", read(work.getFileNamed("new.txt")));
		// findFileNamed gives null for a missing name, which is how the old name is shown to be
		// gone.
		assertNull(work.findFileNamed("old.txt"));
	}

	@Test
	public void removesFilesAndTrees() throws Exception {
		write(work, "gone.txt", "x").remove();
		assertNull(work.findFileNamed("gone.txt"));
		Directory tree = work.createDirectoryInDirectory("tree");
		write(tree.createDirectoryInDirectory("sub"), "leaf.txt", "x");
		// The tree holds sub/leaf.txt, so only a recursive removal can delete it.
		tree.recursiveRemove();
		assertFalse(work.exists("tree"));
	}

	@Test
	public void tellsEmptyFromNonEmptyDirectories() throws Exception {
		assertTrue(work.isEmpty());
		write(work, "one.txt", "x");
		assertFalse(work.isEmpty());
	}

	@Test
	public void attributesRoundTrip() throws Exception {
		write(work, "attr.txt", "x");
		Calendar modified = Calendar.getInstance();
		// A fixed instant of 1000000000000 ms since the epoch, compared below to the millisecond.
		modified.setTimeInMillis(1000000000000L);
		Attributes set = work.getFileNamed("attr.txt").getAttributes();
		set.setLastModifiedDate(modified);
		set.setIsHidden(true);
		set.setIsWritable(false);
		// Read from a new lookup, so the setters above must have reached the share and not only
		// the first Attributes object.
		Attributes read = work.getFileNamed("attr.txt").getAttributes();
		assertTrue(read.getIsHidden());
		assertFalse(read.getIsWritable());
		assertEquals(modified.getTimeInMillis(), read.getLastModifiedDate().getTimeInMillis());
		read.setIsHidden(false);
		read.setIsWritable(true);
		// Marked readable as well, next to clearing hidden and setting writable.
		read.setIsReadable(true);
		Attributes cleared = work.getFileNamed("attr.txt").getAttributes();
		assertFalse(cleared.getIsHidden());
		assertTrue(cleared.getIsWritable());
	}

	@Test
	public void entriesOfDifferentPathsDiffer() throws Exception {
		File one = write(work, "one.txt", "x");
		// Two files in the same directory with the same contents still differ because their paths
		// differ.
		assertFalse(one.equals(write(work, "two.txt", "x")));
		assertEquals(one, work.getFileNamed("one.txt"));
	}

	@Test
	public void setToLeavesTheWriteFlagItDoesNotCopy() throws Exception {
		// A new local temp file whose attributes are copied onto a read-only share file by setTo;
		// the write flag must stay false afterwards.
		java.io.File local = java.io.File.createTempFile("cifs", ".txt");
		local.deleteOnExit();
		Attributes target = write(work, "ro.txt", "x").getAttributes();
		target.setIsWritable(false);
		target.setTo(new JavaAttributesImplementation((JavaBasedFileOrDirectory) factory().getFileOrDirectoryFor(local.getAbsolutePath())));
		assertFalse(work.getFileNamed("ro.txt").getAttributes().getIsWritable());
	}

	@Test
	public void resolvesAnSmbURI() throws Exception {
		write(work, "uri.txt", "by uri");
		String uri = "smb://" + descriptor.getServer() + "/" + descriptor.getShare() + "/" + work.getName() + "/";
		assertEquals(names(work), names(factory().getFileOrDirectoryFor(uri)));
		assertEquals("by uri", read(factory().getFileOrDirectoryFor(uri + "uri.txt")));
	}

	@Test
	public void copiesALocalFileOntoTheShare() throws Exception {
		java.io.File local = java.io.File.createTempFile("cifs", ".txt");
		local.deleteOnExit();
		Files.write(local.toPath(), "local bytes".getBytes("UTF-8"));
		// Copies under a new name, so the copy's name differs from the temp file's.
		File copy = factory().getFileOrDirectoryFor(local.getAbsolutePath()).copyTo(work, "copy.txt");
		assertEquals("local bytes", read(work.getFileNamed("copy.txt")));
		assertTrue(copy.getAttributes().getIsWritable());
		// Both times are cut to whole seconds, so for example 1234567 ms and 1234000 ms both give
		// 1234 and compare equal.
		assertEquals(local.lastModified() / 1000, copy.getAttributes().getLastModifiedDate().getTimeInMillis() / 1000);
	}

	@Test
	public void aCopyOnTheShareKeepsHiddenAndReadOnly() throws Exception {
		Attributes source = write(work, "src.txt", "x").getAttributes();
		source.setIsHidden(true);
		source.setIsWritable(false);
		work.getFileNamed("src.txt").copyTo(work, "copy.txt");
		Attributes copy = work.getFileNamed("copy.txt").getAttributes();
		// Hidden and read-only were set on the source before copying, so equal attributes mean the
		// copy kept both.
		assertTrue(copy.areAttributesEqual(work.getFileNamed("src.txt").getAttributes()).isEqual());
	}
}
