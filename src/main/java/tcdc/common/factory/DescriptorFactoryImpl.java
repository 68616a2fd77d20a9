package tcdc.common.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

import tcdc.common.application.Application;
import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.beans.descriptor.CDROMDescriptorImpl;
import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptor;
import tcdc.common.beans.descriptor.FTPDeviceDescriptorImpl;
import tcdc.common.beans.descriptor.FloppyDeviceDescriptor;
import tcdc.common.beans.descriptor.FloppyDeviceDescriptorImpl;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.descriptor.SCSITarget;
import tcdc.common.beans.descriptor.StandardDeviceDescriptor;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.beans.device.NativeDeviceOperationsImpl;
import tcdc.common.beans.device.commands.JavaOperationsCommands;
import tcdc.common.beans.device.commands.MountableOperationsCommands;
import tcdc.common.beans.device.mac.MacDevice;
import tcdc.common.beans.device.mac.MacNativeDeviceOperationsImpl;
import tcdc.common.exception.CommandException;
import tcdc.common.process.UserCommand;
import tcdc.common.util.DescriptorUtil;
import tcdc.common.util.DeviceUtils;

/**
 * <p/>
 * Default implementation of a DescriptorFactory instance - has hooks for discovering devices on Windows, Unix, Linux
 * and Mac systems
 *
 */
public class DescriptorFactoryImpl extends AbstractFactory implements DescriptorFactory {

	/**
	 * Class Logger
	 */
	private static final Logger log = Logger.getLogger(DescriptorFactoryImpl.class);

	/** A Perl5 utility - used for splitting the output of the listDevices.pl script */
	private transient Perl5Util util = new Perl5Util();

	/** Flag to indicated that discovery has been performed */
	private transient boolean discoveryPerformed = false;

	/** Contains the set of default device descriptors */
	private transient Collection<DeviceDescriptor> systemDescriptors = new ArrayList<DeviceDescriptor>();

	/** Contains the set of user-specified descriptors */
	private Collection<DeviceDescriptor> userDescriptors = new ArrayList<DeviceDescriptor>();

	private MountableOperationsCommands commands = new JavaOperationsCommands();

	/**
	 * Creates a DescriptorFactoryImpl
	 * 
	 * @throws FactoryException
	 */
	public DescriptorFactoryImpl() throws FactoryException {
		super();
	}

	/**
	 * Returns the internal list itself, not a copy, so changes made by callers alter this
	 * factory's user descriptors.
	 */
	public Collection<DeviceDescriptor> getUserDescriptors() {
		return this.userDescriptors;
	}

	/**
	 * Replacement relies on DeviceDescriptor.equals. An equal descriptor is removed and the new
	 * one is appended at the end, so there is never more than one equal entry.
	 */
	public void addUserDescriptor(DeviceDescriptor d) throws DescriptorEditingException,
			DescriptorPersistenceException {
		if (this.userDescriptors.contains(d)) {
			log.info("Descriptor " + d + " already exists. Removing the existing one and replacing with new one");
			this.userDescriptors.remove(d);
		}

		this.userDescriptors.add(d);
	}

	/**
	 * Unlike addUserDescriptor, a descriptor that is not present is an error here rather than a
	 * no-op.
	 */
	public void removeUserDescriptor(DeviceDescriptor d) throws DescriptorNotFoundException,
			DescriptorPersistenceException {
		if (!this.userDescriptors.contains(d)) {
			throw new DescriptorNotFoundException("Descriptor " + d + " does not exist as a user descriptor");
		}
		this.userDescriptors.remove(d);
	}

	/**
	 * Sets the new userDescriptors.
	 * 
	 * @param newUserDescriptors
	 *            The new userDescriptors to set.
	 */
	protected void setUserDescriptors(Collection<DeviceDescriptor> newUserDescriptors) {
		// Copied, so later changes to the caller's collection do not reach this factory.
		this.userDescriptors = new ArrayList<DeviceDescriptor>(newUserDescriptors);
	}

	/**
	 * Rebuilds the system descriptors on every call. getSystemDescriptors calls this only once and
	 * caches the result. An unsupported OS type throws before the field is touched.
	 */
	public Collection<DeviceDescriptor> discoverDevices() throws FactoryException {
		ArrayList<DeviceDescriptor> descriptors = new ArrayList<DeviceDescriptor>();

		switch (NativeLibraryFactory.getOSType()) {
			case NativeLibraryFactory.OS_MAC:
				this.discoverMacDevices(descriptors);
				break;
			case NativeLibraryFactory.OS_LINUX:
			case NativeLibraryFactory.OS_UNIX:
				this.discoverUnixDevices(descriptors);
				break;
			case NativeLibraryFactory.OS_WINDOWS:
				this.discoverWindowsDevices(descriptors);
				break;
			default: {
				throw new FactoryException("Device discovery not supported for: "
						+ NativeLibraryFactory.getPlatformIdentifier() + "");
			}
		}

		// Now that we have the descriptors, we attempt to discover the
		// appropriate transport devices for
		// each CD descriptor
		this.systemDescriptors = descriptors;
		// Must follow the assignment above, because setupCDTransports() reads systemDescriptors
		// rather than the local list.
		this.setupCDTransports();

		return this.systemDescriptors;
	}

	/**
	 * Discovers all mounted Mac Devices
	 * 
	 * @param descriptors
	 *            The collection to which the discovered descriptors will be added (this collection will be modified)
	 * @throws FactoryException
	 *             There was an issue in the creation of the descriptor.
	 */
	private void discoverMacDevices(ArrayList<DeviceDescriptor> descriptors) throws FactoryException {
		// A volume path that does not exist makes getStandardDriveDescriptor throw, which aborts
		// the whole Mac discovery.
		List<MacDevice> disks = MacNativeDeviceOperationsImpl.getHardDisks();

		for (MacDevice disk : disks) {
			//XXX replace this bit with proper CDROM detection
			DeviceDescriptor desc = getStandardDriveDescriptor(disk.getVolumePath());
			// Replaces the dash-separated name derived from the path with the volume's own name.
			desc.setName(disk.getVolumeName());
			descriptors.add(desc);
		}

	}

	/**
	 * Discovers all mounted Windows Devices
	 * 
	 * @param descriptors
	 *            The collection to which the discovered descriptors will be added (this collection will be modified)
	 * @throws FactoryException
	 *             There was an issue in the creation of the descriptor.
	 */
	private void discoverWindowsDevices(ArrayList<DeviceDescriptor> descriptors) throws FactoryException {
		File[] roots = File.listRoots();

		DeviceDescriptor desc = null;
		for (int i = 0; i < roots.length; i++) {
			String drivePath = roots[i].getAbsolutePath();
			desc = this.getWindowsDriveDescriptor(drivePath);
			// Uses File.toString(), so the root C:\ is named "Drive C:\".
			desc.setName("Drive " + roots[i] + "");
			descriptors.add(desc);
		}

		// Runs after every root has been added, so the floppy pass can replace the A: and B:
		// entries.
		this.findWin32FloppyDescriptor(descriptors);
	}

	/**
	 * Gets the windows drive descriptor
	 * 
	 * @param driveLetter
	 *            The root path of the drive (i.e. c:\, d:\, etc)
	 * @return DeviceDescriptor A descriptor of the local drive.
	 * @throws FactoryException
	 *             There was an issue in the creation of the descriptor.
	 */
	private DeviceDescriptor getWindowsDriveDescriptor(String driveLetter) throws FactoryException {
		DeviceDescriptor desc = null;

		// Without the native library every root becomes a plain local drive, so this path never
		// creates a CD descriptor.
		if (NativeLibraryFactory.nativeLibraryShouldExist()) {
			// ensures the native library is loaded
			NativeLibraryFactory.getInstance();
			int deviceType = NativeDeviceOperationsImpl.getDeviceType(driveLetter);

			switch (deviceType) {
				case 2:
					// Drives reported with device type 2 become CD descriptors with write speed
					// 40. Every other type falls through to a local drive.
					desc = this.getCDROMDeviceDescriptor(driveLetter, 40);
					break;
				default:
					desc = this.getLocalDriveDescriptor(driveLetter);
			}
		} else {
			desc = this.getLocalDriveDescriptor(driveLetter);
		}

		return desc;
	}

	/**
	 * Discovers all drives mounted to a UNIX or Linux system
	 * 
	 * @param descriptors
	 *            The collection to which the discovered descriptors will be added (this collection will be modified)
	 * @throws FactoryException
	 *             There was an issue in the creation of the descriptor.
	 */
	private void discoverUnixDevices(ArrayList<DeviceDescriptor> descriptors) throws FactoryException {
		// Obtain information about the "/" device
		DeviceDescriptor desc = this.getLocalDriveDescriptor("/");
		// Order matters here. addOtherDescriptors runs last and skips any mount point already
		// listed, so the root, CD and floppy entries win over script output for the same path.
		desc.setName("Root");
		descriptors.add(desc);

		// Obtain the list of CD descriptors for this instance
		this.findUnixCDROMDescriptors(descriptors);

		// Obtain the floppy descriptor for this machine
		desc = this.findUnixFloppyDescriptor();
		if (desc != null) {
			descriptors.add(desc);
		}

		// Add the other mountpoints
		this.addOtherDescriptors(descriptors);
	}

	/**
	 * Adds a given CD Descriptor to the collection of descriptors
	 * 
	 * @param descriptors
	 *            The collection of descriptors (this collection will be modified)
	 */
	private void addCDDescriptor(Collection<DeviceDescriptor> descriptors, CDROMDescriptor desc, String cdRec,
			String mkIsofs, int count) {
		// Worked names: count 0 gives "CDROM Drive", and count 3 gives "CDROM Drive 3".
		desc.setName("CDROM Drive");
		if (count > 0) {
			desc.setName("CDROM Drive " + count + "");
		}

		// A null command means the tool was not found, and it leaves the descriptor's existing
		// value in place.
		if (cdRec != null) {
			desc.setCdrecordCommand(cdRec);
		}

		if (mkIsofs != null) {
			desc.setMkisofsCommand(mkIsofs);
		}

		// Every CD reaching this method is marked writable, whether or not a writer command was
		// found.
		desc.setIsWritable(true);
		descriptors.add(desc);
	}

	/**
	 * Adds other potential mount points (i.e. usb thumbdrives/disks) to this installation
	 * 
	 * @param originalDescriptors
	 *            The original list of descriptors (this list will be modified)
	 * @throws FactoryException
	 *             There was an issue in the creation of the descriptor.
	 */
	private void addOtherDescriptors(ArrayList<DeviceDescriptor> originalDescriptors) throws FactoryException {
		// File(parent, child) resolves the leading slash under the script directory.
		String cmd = (new File(this.getScriptDir(), "/unix/listDevices.pl")).getAbsolutePath();
		if (log.isDebugEnabled()) {
			log.debug("Running command: " + cmd + "");
		}

		UserCommand command = null;
		try {
			command = new UserCommand(cmd);
			int result = command.run();
			// A non-zero exit aborts the whole Unix discovery, not just the extra mount points.
			if (result != 0) {
				throw new CommandException("Unable to discover other mount points, " + cmd + " failed with code:"
						+ result + " and output: " + command.getStdErrorBuffer().toString());
			}
		} catch (CommandException ce) {
			throw new FactoryException("Unable to add additional descriptors", ce);
		}

		ArrayList<String> mountPoints = new ArrayList<String>();
		// Each output line is treated as one mount point. Empty pieces are dropped later by
		// createAndAddDescriptor.
		this.util.split(mountPoints, "m/\\n/", command.getStdOutBuffer().toString());

		for (String mountPoint : mountPoints) {
			this.createAndAddDescriptor(mountPoint, originalDescriptors);
		}
	}

	/**
	 * Duplicates are found by exact, case-sensitive string match. A path that fails validation is
	 * logged and skipped rather than aborting discovery.
	 */
	void createAndAddDescriptor(String mountPoint, ArrayList<DeviceDescriptor> originalDescriptors)
			throws FactoryException {
		log.debug("Considering " + mountPoint + "");
		if ((mountPoint == null) || mountPoint.equals("")) {
			log.debug("Skipped - it's blank or empty");
			return;
		}

		// Otherwise check to see if it's already in the list
		if (this.descriptorWithMountPointExists(originalDescriptors, mountPoint)) {
			log.debug("Skipped - it already exists");
			return;
		}

		log.debug("Adding!");
		try {
			StandardDeviceDescriptor desc = this.getStandardDriveDescriptor(mountPoint);
			originalDescriptors.add(desc);
		} catch (FactoryException fe) {
			log.error("Unable to add descriptor", fe);
		}
	}

	/**
	 * The script.dir system property takes precedence over the application setting.
	 */
	public String getScriptDir() {
		String scriptDir = System.getProperty("script.dir");
		if (scriptDir == null) {
			scriptDir = Application.getInstance().getScriptDir();
		}

		return scriptDir;
	}

	/**
	 * Finds all of the CDROM drives mounted on a UNIX or Linux system. Descriptors for these drives are created and
	 * added to <code>descriptors</code>
	 * 
	 * @param descriptors
	 *            The descriptor list (this list will be modified)
	 * @throws FactoryException
	 *             There was an issue in the creation of the descriptor.
	 */
	private void findUnixCDROMDescriptors(Collection<DeviceDescriptor> descriptors) throws FactoryException {
		// The cdrecord and mkisofs paths may be null. addCDDescriptor then leaves them unset.
		int count = 0;
		// Locate the cdrecord and mkisofs command -- this is optional
		String cdRecordCmd = JavaFileOperations.findUnixOrWindowsCommand("cdrecord");
		String mkisoFSCmd = JavaFileOperations.findUnixOrWindowsCommand("mkisofs");

		// First Attempt to use the /etc/fstab location as a source of our CD
		// information -- if this is not successful,
		// we use traditional mount locations instead
		try (InputStream fstab = new FileInputStream("/etc/fstab")) {
			// A missing /etc/fstab also lands in the IOException handler, so both cases fall back
			// to probing.
			List cdDescriptors = this.getDescriptors(fstab);

			// If at any point /etc/fstab is empty, we revert to
			// "probing"
			if ((cdDescriptors == null) || (cdDescriptors.size() <= 0)) {
				// Thrown only to reach the fallback below. Fstab entries and probed directories
				// are never combined.
				throw new FileNotFoundException("CDROM no found Descriptors - reverting to standard locations");
			}

			Iterator iter = cdDescriptors.iterator();
			while (iter.hasNext()) {
				CDROMDescriptor desc = (CDROMDescriptor) iter.next();
				// Pre-incremented, so fstab drives are named from "CDROM Drive 1" upward.
				count++;
				this.addCDDescriptor(descriptors, desc, cdRecordCmd, mkisoFSCmd, count);
			}

			return;
		} catch (IOException e) {
			// fall back to probing the standard locations
		}

		// the normal cd-locations
		count = this.addUnixCDROMDescriptor("/mnt/cdrom", descriptors, count, cdRecordCmd, mkisoFSCmd);
		// As with /mnt/cdrom above, every existing directory in this list gets its own descriptor,
		// in the order listed. None is skipped as a duplicate.
		count = this.addUnixCDROMDescriptor("/media/cdrom", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/mnt/cd", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/media/cd", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/mnt/cdr", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/mnt/cdrw", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/mnt/scd", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/cdrom", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/cd", descriptors, count, cdRecordCmd, mkisoFSCmd);
		count = this.addUnixCDROMDescriptor("/scd", descriptors, count, cdRecordCmd, mkisoFSCmd);
	}

	/**
	 * Adds a cdrom descriptor to the descriptor list
	 * 
	 * @param fileName
	 *            The name of the mount point (i.e. "/mnt/cdrom")
	 * @param descriptors
	 *            The list of descriptors
	 * @param count
	 *            The number of CD descriptors added so far
	 * @param cdRecordCmd
	 *            The absolute path to the cdrecord command for the purpose of writing
	 * @param mkisoFSCmd
	 *            The absolute path to the mkisofs command for the purpose of creating an iso from input files
	 * @return int The updated number of CD descriptors
	 * @throws FactoryException
	 *             There was an issue in adding the descriptor.
	 */
	private int addUnixCDROMDescriptor(String fileName, Collection<DeviceDescriptor> descriptors, int count,
			String cdRecordCmd, String mkisoFSCmd) throws FactoryException {
		// Only an existing directory counts. A plain file or a missing path leaves count
		// unchanged.
		File file = new File(fileName);
		if (file.exists() && file.isDirectory()) {
			CDROMDescriptor cdromDescriptor = this.getCDROMDeviceDescriptor(file.getAbsolutePath(), 0);
			// Post-increment names the descriptor with the old count and returns the new one. For
			// example, count 0 yields "CDROM Drive" and returns 1.
			this.addCDDescriptor(descriptors, cdromDescriptor, cdRecordCmd, mkisoFSCmd, count++);
		}

		return count;
	}

	/**
	 * Adds mountable commands depending upon the operating system and the location of the mount and umount commands.
	 * 
	 * @param descriptor
	 *            The descriptor for which the mount commands are set up
	 */
	private void addMountableCommands(CDROMDescriptor descriptor) {
		String mountCommand = JavaFileOperations.findUnixOrWindowsCommand("mount");
		String unMountCommand = JavaFileOperations.findUnixOrWindowsCommand("umount");

		// Failures are only logged, so the CD descriptor is still created even when mount commands
		// cannot be set.
		try {
			MountableOperationsCommands ops = this.getCommands();
			ops.setMountCommand(mountCommand + " {0}");
			ops.setUnmountCommand(unMountCommand + " {0}");
		} catch (Exception e) {
			log.warn("Unable to setup mountable commands for descriptor " + descriptor, e);
		}
	}

	/**
	 * Finds the floppy drive location in a Linux/UNIX environment
	 * 
	 */
	private DeviceDescriptor findUnixFloppyDescriptor() {
		File f = new File("/mnt/floppy");

		// /mnt/floppy is the default location, /mnt/fdd the fallback
		FloppyDeviceDescriptor desc = null;
		// /mnt/floppy wins when both paths exist. Null is returned when neither exists, and the
		// caller skips it.
		if (f.exists() && f.isDirectory()) {
			desc = this.getUnixFDDDescriptor();
			desc.setMountPoint("/mnt/floppy");
		} else {
			f = new File("/mnt/fdd");

			if (f.exists() && f.isDirectory()) {
				desc = this.getUnixFDDDescriptor();
				// Overwrites the /mnt/floppy default set by getUnixFDDDescriptor.
				desc.setMountPoint("/mnt/fdd");
			}
		}

		if (desc != null) {
			desc.setName("Floppy Drive");
		}

		return desc;
	}

	/**
	 * Finds the floppy a: or b: drive in a windows environment
	 * 
	 */
	private void findWin32FloppyDescriptor(List<DeviceDescriptor> descriptors) {
		String mtPt = null;

		// the ArrayList is used so that we can modify the list
		// while iterating through the elements
		for (DeviceDescriptor element : new ArrayList<DeviceDescriptor>(descriptors)) {
			if (element instanceof MountableDeviceDescriptor) {
				MountableDeviceDescriptor possible = (MountableDeviceDescriptor) element;
				// Lower-cased so that "A:\" and "a:\" both match.
				mtPt = possible.getMountPoint().toLowerCase();

				// this would be A:\\ and B:\\
				if (mtPt.equals("a:\\") || mtPt.equals("b:\\")) {
					FloppyDeviceDescriptor desc = new FloppyDeviceDescriptorImpl();
					desc.setMountPoint(possible.getMountPoint());
					desc.setFileSystemType(MountableDeviceDescriptor.FILESYSTEM_DEFAULT);
					desc.setName("Floppy Drive " + possible.getMountPoint());

					// The replacement is appended, so floppy entries move to the end of the list.
					descriptors.remove(possible);
					descriptors.add(desc);
				}
			}
		}
	}

	/**
	 * Determines if a MountableDeviceDescriptor with the given mount point exists
	 * 
	 * @param descriptors
	 *            The list of mountable descriptors
	 * @param mtPt
	 *            The mount point
	 * @return boolean True if a descriptor with the mount point is encountered, otherwise false.
	 */
	private boolean descriptorWithMountPointExists(ArrayList<DeviceDescriptor> descriptors, String mtPt) {
		MountableDeviceDescriptor mountableDescriptor;
		String mountPoint;
		boolean areMountPointsEqual;

		// Exact, case-sensitive comparison. Non-mountable descriptors are ignored.
		for (ListIterator<DeviceDescriptor> iter = descriptors.listIterator(); iter.hasNext();) {
			DeviceDescriptor descriptor = iter.next();

			if (descriptor instanceof MountableDeviceDescriptor) {
				mountableDescriptor = (MountableDeviceDescriptor) descriptor;
				mountPoint = mountableDescriptor.getMountPoint();
				areMountPointsEqual = mountPoint.equals(mtPt);

				if (areMountPointsEqual) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Validates the mount point for any local descriptor
	 * 
	 * @param mountPoint
	 *            The mount point
	 * @throws FactoryException
	 *             If there is a problem in validation
	 */
	private void validateDescriptorMountPoint(String mountPoint) throws FactoryException {
		File candidateMountPoint = new File(mountPoint);

		// A file system root is always accepted
		if (DeviceUtils.isJavaFileRootDir(mountPoint)) {
			return;
		}

		// Only existence is checked, so a regular file also passes as a mount point.
		if (!candidateMountPoint.exists()) {
			throw new FactoryException("Unable to create descriptor for " + mountPoint
					+ ", this path does not exist");
		}
	}

	public CDROMDescriptor getCDROMDeviceDescriptor(String mountPoint, int writeSpeed) throws FactoryException {

		// Validated first, so no descriptor is built for a missing path.
		this.validateDescriptorMountPoint(mountPoint);

		CDROMDescriptor desc = new CDROMDescriptorImpl();
		desc.setName("CD Device at " + mountPoint);
		desc.setMountPoint(mountPoint);
		// Mounting is performed only on Unix. On platforms that are neither Unix nor Windows, no
		// commands are set.
		desc.setPerformMounting(JavaFileOperations.isUnix());
		desc.setWriteSpeed(writeSpeed);

		if (JavaFileOperations.isUnix()) {
			this.addMountableCommands(desc);
			String mkisofs = JavaFileOperations.findUnixOrWindowsCommand("mkisofs");
			String cdrecord = JavaFileOperations.findUnixOrWindowsCommand("cdrecord");
			if (mkisofs != null) {
				desc.setMkisofsCommand(mkisofs);
			}
			if (cdrecord != null) {
				desc.setCdrecordCommand(cdrecord);
			}
		} else if (JavaFileOperations.isWindows()) {
			desc.setMkisofsCommand(JavaFileOperations.findUnixOrWindowsCommand("mkisofs.exe"));
			desc.setCdrecordCommand(JavaFileOperations.findUnixOrWindowsCommand("cdrecord.exe"));
		}

		return desc;
	}

	public FTPDeviceDescriptor getFTPDescriptor(String hostName, int portNumber, String userName, String password) {
		FTPDeviceDescriptor desc = new FTPDeviceDescriptorImpl();
		desc.setHostName(hostName);
		// Passive mode is always off for new FTP descriptors, and no argument is validated.
		desc.setPassive(false);
		desc.setPassword(password);
		desc.setPort(portNumber);
		desc.setUsername(userName);
		return desc;
	}

	/**
	 * Worked example: "/home/user/data" climbs to "/" and "C:\work\x" climbs to "C:\". The
	 * descriptor describes the root, not the given directory.
	 */
	public StandardDeviceDescriptor getLocalDriveDescriptor(String directoryPath) throws FactoryException {
		this.validateDescriptorMountPoint(directoryPath);

		// Start with the path name, and keep going back up the file
		// system tree
		// until we find the root
		File parent = null;
		File tmpDir = new File(directoryPath);

		// The following code will basically "walk up" the directory
		// chain, until we find the file system root
		do {
			parent = tmpDir.getParentFile();

			if (parent == null) {
				return this.getStandardDriveDescriptor(tmpDir.getAbsolutePath());
			}

			tmpDir = parent;
		} while (tmpDir != null);

		// If we make it this far, we could not find the parent of this directory
		throw new FactoryException("Cannot instantiate Descriptor for: " + directoryPath
				+ ", the root of this path could not be identified [did you pass "
				+ "in a relative path? it should be absolute]");
	}

	/**
	 * Obtains the standard device descriptor
	 * 
	 * @param mountPoint
	 *            The mount point
	 * @return StandardDeviceDescriptor The descriptor
	 */
	protected StandardDeviceDescriptor getStandardDriveDescriptor(String mountPoint) throws FactoryException {
		this.validateDescriptorMountPoint(mountPoint);

		StandardDeviceDescriptor desc = new StandardDeviceDescriptor();
		desc.setPerformMounting(false);
		desc.setMountPoint(mountPoint);

		String name = desc.getMountPoint();
		// Worked names: "/media/usb0" becomes "media-usb0", "C:\" becomes "C:-", and "/" becomes
		// an empty string.
		name = name.replace('/', '-');
		name = name.replace('\\', '-');

		// Only one leading separator is stripped.
		if (name.startsWith("-")) {
			name = name.substring(1);
		}

		desc.setName(name);
		return desc;
	}

	public MountableDeviceDescriptor getSystemDriveDescriptor() throws FactoryException {
		// Resolves to the root of the temporary directory, so the result depends on where that
		// directory lives.
		MountableDeviceDescriptor desc = this.getLocalDriveDescriptor(InformationProviderFactory.getInstance()
				.getFactoryInformationProvider().getTemporaryDirectoryName());
		desc.setName("System Drive");
		return desc;
	}

	public FloppyDeviceDescriptor getUnixFDDDescriptor() {
		FloppyDeviceDescriptor descriptor = new FloppyDeviceDescriptorImpl();
		// The path is always /mnt/floppy. Callers that need another path overwrite it.
		descriptor.setMountPoint("/mnt/floppy");
		descriptor.setName("Floppy Drive");
		descriptor.setPerformMounting(true);
		descriptor.setFileSystemType(MountableDeviceDescriptor.FILESYSTEM_VFAT_ON_UNIX);
		return descriptor;
	}

	public Collection<DeviceDescriptor> getSystemDescriptors() throws FactoryException {
		// The flag is set only after discovery succeeds, so a failed discovery is retried on the
		// next call.
		if (!this.discoveryPerformed) {
			this.discoverDevices();
			this.discoveryPerformed = true;
		}

		return this.systemDescriptors;
	}

	/**
	 * Attempts to find the working cdrecord transport for all CD Descriptors among the system descriptors.
	 */
	private void setupCDTransports() {
		this.setupCDTransports(this.systemDescriptors);
	}

	/**
	 * Setups the CD transport for every CD descriptor
	 * 
	 * @param descriptors
	 *            The collection of descriptors to considered for CDROM setup
	 */
	public void setupCDTransports(Collection descriptors) {
		Iterator sysDescIter = descriptors.iterator();
		DeviceDescriptor descriptor = null;
		CDROMDescriptorImpl cdDescriptor = null;

		while (sysDescIter.hasNext()) {
			descriptor = (DeviceDescriptor) sysDescIter.next();
			cdDescriptor = null;

			// Only CDROMDescriptorImpl instances are handled. Other descriptors pass through
			// untouched.
			if (descriptor instanceof CDROMDescriptorImpl) {
				cdDescriptor = (CDROMDescriptorImpl) descriptor;

				// Throwable is caught so that one failing drive does not stop setup of the rest.
				// The stack trace is logged only in debug mode.
				try {
					this.setupCDTransport(cdDescriptor);
					this.setupSCSITarget(cdDescriptor);
				} catch (Throwable t) {
					if (log.isDebugEnabled()) {
						log.warn("Unable to detect transport for " + cdDescriptor.getMountPoint() + "", t);
					} else {
						log.warn("Unable to detect transport for " + cdDescriptor.getMountPoint() + "");
					}
				}
			}
		}
	}

	/**
	 * Attempts to determine the SCSI Target for the CD-Transport (i.e. 0,1,0)
	 * 
	 * @param cdDescriptor
	 *            The cd descriptor
	 */
	private void setupSCSITarget(CDROMDescriptorImpl cdDescriptor) {
		// With an empty or multi-entry list, the existing target is kept rather than guessed.
		List detected = cdDescriptor.detectSCSITarget();

		// Only set the target when exactly one device was detected
		if (detected.size() == 1) {
			SCSITarget target = (SCSITarget) detected.get(0);
			cdDescriptor.setSCSITarget(target.getDevice());
		}
	}

	private void setupCDTransport(CDROMDescriptorImpl cdDescriptor) {
		try {
			// Attempt to detect the CD transports for this descriptor
			String workingTransport = cdDescriptor.getFirstWorkingTransport();

			// If a working transport was found, we'll use it so that
			// we don't have to detect one next time
			if (workingTransport != null) {
				cdDescriptor.setTransport(workingTransport);
			}
		} catch (Exception ex) {
			// Not fatal: the descriptor keeps its current transport
			log.info("Unable to determine the working transport for the CD device " + cdDescriptor, ex);
		}
	}

	public MountableOperationsCommands getCommands() {
		return this.commands;
	}

	public void setCommands(MountableOperationsCommands commands) {
		this.commands = commands;
	}

	public DeviceDescriptor getDescriptorByName(final String name) throws FactoryException,
			DescriptorNotFoundException {

		// The name must not be null. Matching is case-insensitive, and a descriptor without a name
		// matches none.
		final String lowerName = name.toLowerCase();

		// findUsingComparator calls only equals(), so compare() is never used and equals() carries
		// the match.
		DeviceDescriptor desc = this.findUsingComparator(new Comparator() {
			public int compare(Object o1, Object o2) {
				return 0;
			}

			@Override
			public boolean equals(Object candidate) {
				if (candidate instanceof DeviceDescriptor) {
					String candidateName = ((DeviceDescriptor) candidate).getName();
					boolean namesAreEqual = candidateName != null && candidateName.toLowerCase().equals(lowerName);

					if (log.isDebugEnabled()) {
						log.debug("Does " + candidateName + " equal " + lowerName + "? (" + namesAreEqual + ")");
					}

					return namesAreEqual;
				}
				return false;
			}
		});

		// This is the first match in getEveryDescriptor order, so a user descriptor wins over a
		// system one with the same name.
		if (desc != null) {
			return desc;
		}

		throw new DescriptorNotFoundException(this.getEveryDescriptor().size()
				+ " descriptors were searched, but I was unable to find a descriptor with name: " + name + "");
	}

	public DeviceDescriptor getDescriptorByMountPoint(final String mtPoint) throws FactoryException,
			DescriptorNotFoundException {
		DeviceDescriptor desc = this.findUsingComparator(new Comparator() {
			public int compare(Object o1, Object o2) {
				return 0;
			}

			@Override
			public boolean equals(Object candidate) {
				if (candidate instanceof MountableDeviceDescriptor) {
					// Exact, case-sensitive match on the mount point.
					return ((MountableDeviceDescriptor) candidate).getMountPoint().equals(mtPoint);
				}
				return false;
			}
		});

		if (desc != null) {
			return desc;
		}

		throw new DescriptorNotFoundException(this.getEveryDescriptor().size()
				+ " descriptors were searched, but I was unable to find a descriptor with mount point: " + mtPoint
				+ "");
	}

	public Collection<DeviceDescriptor> getEveryDescriptor() throws FactoryException {
		// User descriptors go first and win. A mountable system descriptor whose mount point a
		// user descriptor already holds is left out.
		Collection<DeviceDescriptor> descriptors = new ArrayList<DeviceDescriptor>(this.getUserDescriptors());

		// The first call here triggers device discovery.
		Iterator iter = this.getSystemDescriptors().iterator();

		DeviceDescriptor descriptor = null;

		while (iter.hasNext()) {
			descriptor = (DeviceDescriptor) iter.next();

			if (descriptor instanceof MountableDeviceDescriptor) {
				// Ensure it does not exist in the collection first ...
				if (!DescriptorUtil.doesMountPtExitInDescriptorCollection(descriptors,
						((MountableDeviceDescriptor) descriptor).getMountPoint())) {
					descriptors.add(descriptor);
				}
			} else {
				descriptors.add(descriptor);
			}
		}

		return descriptors;
	}

	private DeviceDescriptor findUsingComparator(Comparator comp) throws FactoryException {
		// The full list is rebuilt on every lookup.
		Iterator iter = this.getEveryDescriptor().iterator();
		while (iter.hasNext()) {
			Object candidate = iter.next();
			if (comp.equals(candidate)) {
				return (DeviceDescriptor) candidate;
			}
		}

		return null;
	}

	/**
	 * Gets a list of iso9660 type file systems from the <code>/etc/fstab</code> file
	 * 
	 * @param is
	 *            The input stream (pointing to <code>/etc/fstab</code>)
	 * @return List The list of descriptors
	 */
	public List<DeviceDescriptor> getDescriptors(InputStream is) {
		List<DeviceDescriptor> descriptors = new ArrayList<DeviceDescriptor>();
		LineNumberReader lis = new LineNumberReader(new InputStreamReader(is));
		String line = null;
		CDROMDescriptor desc;

		// An entry whose mount point does not exist is skipped. Any other exception ends the scan,
		// and the descriptors found so far are still returned.
		try {
			// The fields are device, mount point and type. For example, "/dev/sr0 /media/cdrom
			// iso9660 ro,noauto 0 0" yields a CD at /media/cdrom.
			while ((line = lis.readLine()) != null) {
				if ((line != null) && !line.trim().startsWith("#")) {
					StringTokenizer tokenizer = new StringTokenizer(line);
					this.getNext(tokenizer); // first token does not really
					// matter...
					String mountPoint = this.getNext(tokenizer);
					String fileSystem = this.getNext(tokenizer);

					// contains() also accepts combined types such as "udf,iso9660".
					if ((mountPoint != null) && (fileSystem != null) && fileSystem.toLowerCase().contains("iso9660")) {
						try {
							desc = this.getCDROMDeviceDescriptor(mountPoint, 0);
							descriptors.add(desc);
						} catch (FactoryException fe) {
							log.error("Unable to add descriptor", fe);
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("Unable to read the FSTAB file");
			if (log.isDebugEnabled()) {
				log.warn("Reason is: ", e);
			}
		}

		return descriptors;
	}

	/**
	 * Returns null once the line has no more fields, for example on blank lines.
	 */
	private String getNext(StringTokenizer tokenizer) {
		if (tokenizer.hasMoreTokens()) {
			return tokenizer.nextToken();
		}

		return null;
	}
}
