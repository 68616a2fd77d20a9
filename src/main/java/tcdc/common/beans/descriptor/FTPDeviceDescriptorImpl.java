package tcdc.common.beans.descriptor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import tcdc.common.beans.CompareHelper;
import tcdc.common.beans.device.network.FTPConnectionException;
import tcdc.common.beans.device.network.FTPDevice;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.util.ClonerImpl;

public class FTPDeviceDescriptorImpl implements FTPDeviceDescriptor
{
	private static final long serialVersionUID = 1L;
	private int timeout;
	private boolean passive;
	private String hostName;
	private int port;
	private String userName;
	private String password;
	private String name;
	private boolean performLinkParsing = false;

	/**
	 * Defaults are localhost, port 21 and user anonymous; name and password stay null, timeout is
	 * 0 and passive mode is off.
	 */
	public FTPDeviceDescriptorImpl()
	{
		hostName = "localhost";
		port = 21;
		userName = "anonymous";
	}

	/**
	 * Copies through ClonerImpl.deepClone; an IOException from the copy is rethrown unchecked.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			return new ClonerImpl().deepClone(this);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Unable to clone the descriptor", e);
		}
	}

	/**
	 * Determines if two FTP Descriptors are the same device. For files, this is
	 * equivalent to asking if two files share the same properties. For devices,
	 * this is equivalent to asking if two devices contain single or multiple
	 * links to the same resource! For example, two mount points for a device
	 * may be different, but this would not qualify as a different device!!
	 */
	public boolean isSameDevice(DeviceDescriptor other)
	{
		// Counts as the same device when host, name, user and port match. Password, passive mode,
		// timeout and link parsing are ignored, so two differently tuned settings for one account
		// still match.
		if (other == null)
			return false;
		if (!(other instanceof FTPDeviceDescriptor))
			return false;

		FTPDeviceDescriptor otherFtp = (FTPDeviceDescriptor) other;
		return CompareHelper.safeEquals(getHostName(), otherFtp.getHostName()) && CompareHelper.safeEquals(getName(), otherFtp.getName())
				&& CompareHelper.safeEquals(getUsername(), otherFtp.getUsername()) && getPort() == otherFtp.getPort();
	}

	public boolean equals(Object other)
	{
		if (other == null)
			return false;

		if (other instanceof FTPDeviceDescriptor)
		{
			FTPDeviceDescriptor desc = (FTPDeviceDescriptor) other;

			// Unlike isSameDevice, every setting takes part, including password and timeout. The
			// other side only needs to implement FTPDeviceDescriptor, not be this class.
			return (CompareHelper.safeEquals(this.getHostName(), desc.getHostName())
					&& CompareHelper.safeEquals(this.getName(), desc.getName())
					&& CompareHelper.safeEquals(this.getPassword(), desc.getPassword())
					&& CompareHelper.safeEquals(this.getUsername(), desc.getUsername()) && this.isPassive() == desc.isPassive()
					&& this.getPerformExplicitLinkParsing() == desc.getPerformExplicitLinkParsing()
					&& this.getPort() == desc.getPort() && this.getTimeout() == desc.getTimeout());

		}

		return false;
	}

	public int hashCode()
	{
		int result;
		// Uses exactly the fields compared in equals, so equal descriptors hash alike.
		result = (hostName != null ? hostName.hashCode() : 0);
		result = 29 * result + (name != null ? name.hashCode() : 0);
		result = 29 * result + (password != null ? password.hashCode() : 0);
		result = 29 * result + (passive ? 1 : 0);
		result = 29 * result + (performLinkParsing ? 1 : 0);
		result = 29 * result + port;
		result = 29 * result + timeout;
		result = 29 * result + (userName != null ? userName.hashCode() : 0);
		return result;
	}

	/**
	 * @return Returns the hostName.
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * @param hostName
	 *            The hostName to set.
	 */
	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	/**
	 * @return Returns the port.
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * @param port
	 *            The port to set.
	 */
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * @return Returns the userName.
	 */
	public String getUsername()
	{
		return userName;
	}

	/**
	 * @param userName
	 *            The userName to set.
	 */
	public void setUsername(String userName)
	{
		// Anonymous check
		if (userName == null || userName.equals("")) this.userName = "anonymous";
		else this.userName = userName;
	}

	/**
	 * @return Returns the password.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password
	 *            The password to set.
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return Returns the passive.
	 */
	public boolean isPassive()
	{
		return passive;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @param newPassive
	 *            The passive to set.
	 */
	public void setPassive(boolean newPassive)
	{
		this.passive = newPassive;
	}

	public String toString()
	{
		// The password is left out of this text.
		return MessageFormat.format("{0}, Host: {1}, Port: {2}, Username: {3}, Passive: {4}", new Object[]
		{
				super.toString(), hostName, new Integer(port), userName, new Boolean(passive)
		});
	}

	public URI toURI() throws MalformedURLException, URISyntaxException
	{
		if (getUsername() != null && !getUsername().equals(""))
			return new URI("ftp", getUsername(), getHostName(), getPort(), "/", null, null);
		else
			return new URI("ftp", null, getHostName(), getPort(), "/", null, null);
	}

	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Stored as given with no range check; 0 is the default.
	 */
	public void setTimeout(int seconds)
	{
		timeout = seconds;
	}

	public void setPerformExplicitLinkParsing(boolean flag)
	{
		this.performLinkParsing = flag;

	}

	public boolean getPerformExplicitLinkParsing()
	{
		return performLinkParsing;
	}

	public void test() throws TestException
	{
		FTPDevice device;
		try
		{
			// The factory must return an FTPDevice for this descriptor. Any other type fails with
			// ClassCastException, which is not turned into a TestException.
			device = (FTPDevice) FactoryFactory.getDeviceFactory().getDevice(this);
			try
			{
				// Connecting is the whole check, so a failed connection and a failed login are
				// reported the same way. A connection made only for the check is closed again; one
				// this thread already had is kept.
				boolean wasConnected = device.isConnected();
				device.connect();
				if (!wasConnected)
				{
					device.disconnect();
				}
			}
			catch (FTPConnectionException e)
			{
				throw new TestException("Unable to connect to host " + this.getHostName()
						+ ", or the authentication failed", e);
			}
		}
		catch (FactoryException e1)
		{
			throw new TestException("Unable to create a device using this descriptor", e1);
		}
	}
}
