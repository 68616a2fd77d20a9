package tcdc.common.beans.descriptor;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.Device;
import tcdc.common.beans.device.JavaFileOperations;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.URIFactory;
import tcdc.common.util.ClonerImpl;
import tcdc.common.util.Resolver;

/**
 * A StandardDeviceDescriptor is a device descriptor that is backed by a local
 * filesystem, typically on UNIX but definitively implemented for any Java
 * supported filesystem ... NTFS, UNIX, Samba etc.
 * 
 * This implementation can be used for any device presented using the mount
 * command on UNIX based file systems and for devices that are mountable on the
 * Java filesystem (e.g. NTFS like filesystems, networkdevices etc.).
 * 
 * 
 */
public class StandardDeviceDescriptor implements MountableDeviceDescriptor
{
	private static final long serialVersionUID = 1L;
	private InetAddress hostAddress;
	private String mountPoint = null;
	private String name = null;
	/**
	 * Both flags start true.
	 */
	private boolean performMounting = true;
	private boolean automaticMounting = true;
	private int fileSystemType = FILESYSTEM_DEFAULT;
	private static final Logger log = Logger.getLogger(StandardDeviceDescriptor.class);

	/**
	 * The host defaults to the local host. If the lookup fails, the error is only logged, the host
	 * stays null, and getHost tries again later.
	 */
	public StandardDeviceDescriptor()
	{
		try
		{
			this.setHost(InetAddress.getLocalHost());
		}
		catch (UnknownHostException uhe)
		{
			log.error("Error creating a StandardDeviceDescriptor", uhe);
		}
	}

	/**
	 * Any exception from the deep copy is rethrown unchecked.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			return new ClonerImpl().deepClone(this);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to clone the descriptor", e);
		}
	}

	/**
	 * Returns the path where the device is mounted.
	 * 
	 * @return
	 */
	public String getMountPoint()
	{
		return mountPoint;
	}

	public URI toURI() throws MalformedURLException, URISyntaxException
	{
		try
		{
			// The URI is built from Resolver.getLocalHost(), not from the stored host address. A
			// failed lookup surfaces as a RuntimeException.
			return URIFactory.getFactory().constructURIForPath(Resolver.getLocalHost(), mountPoint);
		}
		catch (UnknownHostException e)
		{
			throw new RuntimeException("Unable to constuct URL", e);
		}
	}

	/**
	 * Sets the path where the device is mounted.
	 * 
	 * @param mountPoint
	 */
	public void setMountPoint(String mountPoint)
	{
		this.mountPoint = mountPoint;
	}

	public String getName()
	{
		return name;
	}

	public int hashCode()
	{
		int result;
		// Like equals, this leaves out the host address and, where the OS ignores case, the case of
		// the mount point.
		result = (mountPoint != null ? mountPoint.toLowerCase(Locale.ENGLISH).hashCode() : 0);
		result = 29 * result + (name != null ? name.hashCode() : 0);
		result = 29 * result + (performMounting ? 1 : 0);
		result = 29 * result + (automaticMounting ? 1 : 0);
		result = 29 * result + fileSystemType;
		return result;
	}

	/**
	 * Only the mount point decides. A null mount point matches only another null one, and non-null
	 * ones are compared through areMountPointsEqual rather than plain string equality.
	 */
	public boolean isSameDevice(DeviceDescriptor object)
	{
		if (object == null)
			return false;

		if (!(object instanceof MountableDeviceDescriptor))
			return false;

		MountableDeviceDescriptor other = (MountableDeviceDescriptor) object;

		// Let's check if the mount point is the same ... if they are defined
		return (this.mountPoint != null ? (JavaFileOperations.areMountPointsEqual(mountPoint, other
				.getMountPoint())) : (other.getMountPoint() == null));
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return false;

		if (!(object instanceof MountableDeviceDescriptor))
			return false;

		MountableDeviceDescriptor other = (MountableDeviceDescriptor) object;

		// File system type, mount point, name and both mounting flags are compared. The host
		// address is not part of the comparison.
		boolean fsTypeEqual = (this.fileSystemType == other.getFileSystemType());

		boolean mountPtEqual = (this.mountPoint != null ? (JavaFileOperations.areMountPointsEqual(mountPoint, other
				.getMountPoint())) : (other.getMountPoint() == null));

		boolean nameEqual = (this.name != null ? (this.name.equals(other.getName())) : (other.getName() == null));

		boolean mountingEqual = (this.performMounting == other.getPerformMounting());

		boolean autoMountingEqual = (this.automaticMounting == other.isAutoMounting());

		return (fsTypeEqual && mountPtEqual && nameEqual && mountingEqual && autoMountingEqual);
	}

	/**
	 * An optional name for the device
	 * 
	 * @param str
	 */
	public void setName(String str)
	{
		this.name = str;
	}

	public boolean getPerformMounting()
	{
		return performMounting;
	}

	public void setPerformMounting(boolean doMounting)
	{
		this.performMounting = doMounting;
	}

	public boolean isAutoMounting()
	{
		return automaticMounting;
	}

	public void setAutoMounting(boolean automaticMounting)
	{
		this.automaticMounting = automaticMounting;
	}

	public int getFileSystemType()
	{
		return fileSystemType;
	}

	public void setFileSystemType(int newType)
	{
		this.fileSystemType = newType;
	}

	public String toString()
	{
		return super.toString() + "@" + this.getHost() + " mounted at " + this.mountPoint + ". "
				+ (performMounting ? "[performs mounting]" : "[assumes automounted]");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see MountableDeviceDescriptor#getHost()
	 */
	public InetAddress getHost()
	{
		// Fills in the local host lazily. It can still return null if the lookup fails again.
		if (hostAddress == null)
		{
			try
			{
				this.setHost(InetAddress.getLocalHost());
			}
			catch (UnknownHostException uhe)
			{
				log.error("Unable to setup the default host name", uhe);
			}
		}
		return hostAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see MountableDeviceDescriptor#setHost(java.net.InetAddress)
	 */
	public void setHost(InetAddress internetAddress)
	{
		this.hostAddress = internetAddress;
	}

	public void test() throws TestException
	{
		// Null and empty mount points are both rejected before the file system is touched.
		if (getMountPoint() == null || getMountPoint().length() == 0)
		{
			throw new TestException("No mountpoint has been specified");
		}
		else
		{
			File mtPt = new File(getMountPoint());
			// Checking existence first gives a clearer message than a failure from the device
			// factory would.
			if (!mtPt.exists()) throw new TestException("The mountpoint " + mtPt.getAbsolutePath() + " does not exist");
			try
			{
				Device device = FactoryFactory.getDeviceFactory().getDevice(this);
				// Listing the root directory serves as the access check. Any exception from the
				// factory or the listing becomes a TestException.
				device.getRoot().getDirectoryContents();
			}
			catch (Exception e)
			{
				throw new TestException("Error while checking read/write access", e);
			}

		}
	}
}
