package tcdc.common.beans.device.attributes;

import java.io.IOException;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.JavaBasedFileOrDirectory;

/**
 * Link info impl using the standard java class library asset base.
 */
public class JavaLinkInfo implements LinkInfo
{
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(JavaLinkInfo.class);

	private final JavaBasedFileOrDirectory isAttributeFor;

	private String linkDestination;

	/**
	 * 
	 * @param isAttributeFor
	 */
	public JavaLinkInfo(JavaBasedFileOrDirectory isAttributeFor)
	{
		this.isAttributeFor = isAttributeFor;
	}

	public boolean isLink()
	{
		// Any difference between the stored full name and the canonical path counts as a link.
		String absolutePath = isAttributeFor.getFullNameNoLink();
		try
		{
			String canonicalPath =
					isAttributeFor.getDelegate().getCanonicalPath();
			// Recorded even when the result is false; left unchanged if getCanonicalPath fails,
			// and null until isLink has run.
			this.linkDestination = canonicalPath;
			return !absolutePath.equals(canonicalPath);
		}
		catch (IOException e)
		{
			log.warn("Unable to determine if " + isAttributeFor.getName()
					+ " is a link or not");
			return false;
		}
	}

	/**
	 * @return the canonical path recorded by the last call to isLink()
	 */
	public String linkDestination()
	{
		return this.linkDestination;
	}
}
