/*
 * Tests the Unix attributes of files created in a temporary folder. Each check compares what the
 * attributes object reports or sets with what java.nio reads from the file system. The context is
 * configured once per class, and setUp fetches the folder as a Directory through the device
 * factory before each test. create makes a file and checks it carries UnixAttributesImpl, while
 * path gives the java.nio path used to read modes and link targets. Owner and group changes are
 * only tried when running as root.
 */
package tcdc.common.beans.device.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.Entry;
import tcdc.common.beans.device.File;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.exception.FileOpException;
import tcdc.common.factory.FactoryFactory;

/**
 * POSIX attributes and links of local files through the native library (run with libDA4 on
 * java.library.path).
 */
public class UnixAttributesNativeTest {

	/**
	 * A fixed time in milliseconds that is a whole number of seconds, so the truncation to seconds
	 * in the access-date test can be compared exactly.
	 */
	private static final long ACCESSED = 1000000000000L;

	/**
	 * Setting uid and gid needs root, so those steps and their checks are skipped for other users.
	 */
	private static final boolean ROOT = "root".equals(System.getProperty("user.name"));

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Directory dir;

	@BeforeClass
	public static void configure() throws Exception {
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
	}

	@Before
	public void setUp() throws Exception {
		dir = FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(temp.getRoot().getPath());
	}

	private File create(String name) throws Exception {
		File file = dir.createFileInDirectory(name);
		assertTrue(file.getAttributes() instanceof UnixAttributesImpl);
		return file;
	}

	private Path path(Entry entry) {
		// The name is taken without following links, so path(link) names the link itself, as
		// readSymbolicLink needs.
		return java.nio.file.Paths.get(entry.getFullNameNoLink());
	}

	private static Calendar at(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	private String mode(Entry entry) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(path(entry)));
	}

	@Test
	public void permissionBitsAreSetAndReadBack() throws Exception {
		File file = create("p");
		Files.setPosixFilePermissions(path(file), PosixFilePermissions.fromString("rw-r-----"));
		Attributes attributes = file.getAttributes();

		// Starting from rw-r-----, only owner bits change: clearing write gives r--r-----, then
		// adding execute and write gives rwxr-----, so the group and other bits are left alone.
		assertTrue(attributes.getIsReadable());
		attributes.setIsWritable(false);
		assertFalse(attributes.getIsWritable());
		assertEquals("r--r-----", mode(file));
		attributes.setIsExecutable(true);
		assertTrue(attributes.getIsExecutable());
		attributes.setIsWritable(true);
		assertTrue(attributes.getIsWritable());
		assertEquals("rwxr-----", mode(file));
		attributes.setIsExecutable(false);
		assertFalse(attributes.getIsExecutable());
	}

	@Test
	public void ownerAndGroupAreRead() throws Exception {
		File file = create("o");
		assertEquals(Files.getAttribute(path(file), "unix:uid"), file.getAttributes().getOwnerID());
		assertEquals(Files.getAttribute(path(file), "unix:gid"), file.getAttributes().getGroupID());
	}

	@Test
	public void hidingRenamesWithALeadingDot() throws Exception {
		File file = create("h");
		file.getAttributes().setIsHidden(true);
		// Hiding renames the file to ".h" on disk and the entry's name follows; unhiding removes
		// the dot again.
		assertEquals(".h", file.getName());
		assertTrue(file.getAttributes().getIsHidden());
		assertTrue(new java.io.File(temp.getRoot(), ".h").exists());
		assertFalse(new java.io.File(temp.getRoot(), "h").exists());

		file.getAttributes().setIsHidden(false);
		assertEquals("h", file.getName());
		assertTrue(new java.io.File(temp.getRoot(), "h").exists());
	}

	@Test
	public void accessDateIsSetToTheSecondAndLeavesModificationDate() throws Exception {
		File file = create("a");
		FileTime modified = FileTime.fromMillis(ACCESSED + 86400000L);
		Files.setLastModifiedTime(path(file), modified);
		// The time set is 750 ms past ACCESSED, yet ACCESSED is read back both ways, so access
		// time is cut to whole seconds. The modification time, 86400000 ms later, must stay as
		// set.
		file.getAttributes().setLastAccessDate(at(ACCESSED + 750));

		assertEquals(ACCESSED, file.getAttributes().getLastAccessDate().getTimeInMillis());
		assertEquals(ACCESSED, ((FileTime) Files.getAttribute(path(file), "lastAccessTime")).toMillis());
		assertEquals(modified, Files.getLastModifiedTime(path(file)));
	}

	@Test
	public void linkIsCreatedReplacedAndReadBack() throws Exception {
		File target = create("t");
		FileOrDirectory link = FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(temp.getRoot() + "/l");

		// Nothing exists at l yet, so this call creates the link; the second call replaces it with
		// a link to "/".
		link.getAttributes().createOrReplaceLinkDestination(target.getFullNameNoLink());
		assertTrue(link.getAttributes().getLinkInfo().isLink());
		assertEquals(target.getFullNameNoLink(), link.getAttributes().getLinkInfo().linkDestination());

		link.getAttributes().createOrReplaceLinkDestination("/");
		assertEquals("/", Files.readSymbolicLink(path(link)).toString());
		assertEquals("/", link.getAttributes().getLinkInfo().linkDestination());
	}

	@Test
	public void linkDoesNotReplaceARegularFile() throws Exception {
		File file = create("r");
		assertFalse(file.getAttributes().getLinkInfo().isLink());
		try {
			// With a regular file in the link's place, the call has to fail with FileOpException
			// and leave the file a regular file.
			file.getAttributes().createOrReplaceLinkDestination("/");
			fail("a regular file was replaced by a link");
		} catch (FileOpException expected) {
			assertTrue(Files.isRegularFile(path(file), LinkOption.NOFOLLOW_LINKS));
		}
	}

	@Test
	public void setToCopiesTheAttributesOfAnotherFile() throws Exception {
		File source = create("s");
		Files.setPosixFilePermissions(path(source), PosixFilePermissions.fromString("rwxr-x---"));
		if (ROOT) {
			Files.setAttribute(path(source), "unix:uid", 4321);
			Files.setAttribute(path(source), "unix:gid", 4322);
		}
		Attributes from = source.getAttributes();
		// Hiding the source renames it, so setTo is expected to give the copy a leading dot as
		// well.
		from.setIsHidden(true);
		from.setLastAccessDate(at(ACCESSED));
		from.setLastModifiedDate(at(ACCESSED + 86400000L));
		File copy = create("c");

		// setTo has to carry over the hidden state, permissions, both dates and, when running as
		// root, owner and group; the final check compares the attributes as a whole.
		copy.getAttributes().setTo(from);
		assertEquals(".c", copy.getName());
		assertTrue(copy.getAttributes().getIsExecutable());
		assertEquals(ACCESSED, copy.getAttributes().getLastAccessDate().getTimeInMillis());
		assertEquals(ACCESSED + 86400000L, copy.getAttributes().getLastModifiedDate().getTimeInMillis());
		if (ROOT) {
			assertEquals(4321, copy.getAttributes().getOwnerID());
			assertEquals(4322, copy.getAttributes().getGroupID());
		}
		assertTrue(copy.getAttributes().areAttributesSemanticallyEqual(from).isEqual());
	}
}
