package tcdc.common.example;

import java.net.URI;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import tcdc.common.beans.descriptor.CIFSDescriptor;
import tcdc.common.beans.device.FileOrDirectory;
import tcdc.common.factory.DeviceFactory;
import tcdc.common.factory.FactoryFactory;

/**
 * The library's example. Resolves a local path, or an ftp:// or smb:// URI, lists it when it is a
 * directory, and first copies the file named by the optional second argument into it.
 * <p>
 * Usage: Example &lt;path or URI&gt; [file to copy into it]
 */
public class Example
{
	private static final Logger log = Logger.getLogger(Example.class);

	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.err.println("Usage: Example <path, ftp://user:password@host/dir or smb://user:password@server/share/dir> [file to copy into it]");
			System.exit(1);
		}
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
		int status = 0;
		try
		{
			FileOrDirectory target = resolve(args[0]);
			if (!target.exists())
				throw new IllegalArgumentException(args[0] + " does not exist");
			if (args.length > 1)
			{
				FileOrDirectory source = resolve(args[1]);
				if (!source.exists())
					throw new IllegalArgumentException(args[1] + " does not exist");
				System.out.println("Copied " + source.getFullName() + " to " + source.copyTo(target).getFullName());
			}
			if (target.isDirectory())
			{
				for (FileOrDirectory entry : target.getDirectoryContents())
					print(entry);
			}
			else
			{
				print(target);
			}
		}
		catch (Exception e)
		{
			log.debug("The example failed", e);
			System.err.println("Error: " + e.getMessage());
			status = 1;
		}
		finally
		{
			FactoryFactory.clear();
		}
		System.exit(status);
	}

	/**
	 * A URI with user info first gets its device, built from a descriptor, so that the device
	 * factory can serve its paths; anything that is not an ftp or smb URI is a local path.
	 */
	static FileOrDirectory resolve(String location) throws Exception
	{
		DeviceFactory devices = FactoryFactory.getDeviceFactory();
		if (!location.startsWith("ftp://") && !location.startsWith("smb://"))
			return devices.getFileOrDirectoryFor(new java.io.File(location).getAbsolutePath());
		URI uri = new URI(location);
		if (uri.getUserInfo() != null)
		{
			String[] user = uri.getUserInfo().split(":", 2);
			String password = user.length > 1 ? user[1] : null;
			if (uri.getScheme().equals("ftp"))
			{
				devices.getDevice(FactoryFactory.getDescriptorFactory().getFTPDescriptor(uri.getHost(),
					uri.getPort() == -1 ? 21 : uri.getPort(), user[0], password));
			}
			else
			{
				CIFSDescriptor share = new CIFSDescriptor();
				share.setServer(uri.getHost());
				share.setShare(uri.getPath().split("/")[1]);
				share.setUsername(user[0]);
				share.setPassword(password);
				devices.getDevice(share);
			}
		}
		// The user info has served its purpose; the device factory looks up scheme, host and path.
		return devices.getFileOrDirectoryFor(new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null));
	}

	private static void print(FileOrDirectory entry) throws Exception
	{
		String size = entry.isFile() ? String.valueOf(entry.size()) : "<dir>";
		String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(entry.getAttributes().getLastModifiedDate().getTime());
		System.out.println(String.format("%-40s %12s  %s", entry.getName(), size, modified));
	}
}
