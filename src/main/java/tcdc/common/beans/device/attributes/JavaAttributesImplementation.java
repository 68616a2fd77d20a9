/*
 * Reads and writes a file's attributes through the java.io.File returned by getDelegate() on a
 * wrapped JavaBasedFileOrDirectory. Readability is found by opening the file, the hidden flag and
 * last-modified time come straight from the File, and the last-modified time is the one value
 * written back. The capability masks below tell the inherited comparison, toString and setTo code
 * which getters and setters to call, and each accessor outside those masks throws
 * MethodNotImplementedException. Link info is built lazily and cached, and link creation goes
 * through the inherited createLink.
 */
package tcdc.common.beans.device.attributes;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.MethodNotImplementedException;

/**
 * Attributes implementation that simply uses the standard JavaClassLibrary API
 * to get only its attributes.
 */
public class JavaAttributesImplementation extends AbstractAttributesImpl
{
	private static final long serialVersionUID = 1L;

	private static Calendar epoch = null;
	static
	{
		epoch = Calendar.getInstance();
		epoch.setTime(new Date(0));
	}

	/**
	 * The wrapped object. Its getDelegate() supplies the java.io.File that every query and update
	 * here acts on.
	 */
	private JavaBasedFileOrDirectory isAttributeFor;

	/**
	 * Stays null until the first getLinkInfo call, which fills it once and returns the same object
	 * after that.
	 */
	private LinkInfo link;

	static final Logger log = Logger.getLogger(JavaAttributesImplementation.class);

	/**
	 * @param relatedFileObj
	 */
	public JavaAttributesImplementation(JavaBasedFileOrDirectory relatedFileObj)
	{
		this.isAttributeFor = relatedFileObj;
	}

	/**
	 * Lazily constructs the link info object.
	 * 
	 * @see tcdc.common.beans.device.attributes.Attributes#getLinkInfo()
	 */
	public synchronized LinkInfo getLinkInfo()
	{
		// The method is synchronized, so two threads making the first call at the same moment
		// cannot both build and store a LinkInfo.
		if (this.link == null)
		{
			this.link = constructLinkInfo();
		}
		return this.link;
	}

	/**
	 * Construct the link info object for this object. This facility is provided so
	 * that sub classes can have more efficient or better controlled methods of
	 * determining if an object is a link or not.
	 * 
	 * @return the object
	 */
	protected LinkInfo constructLinkInfo()
	{
		// JavaLinkInfo treats the object as a link when its full name differs from the delegate's
		// canonical path.
		return new JavaLinkInfo(isAttributeFor);
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#createOrReplaceLinkDestination(java.lang.String)
	 */
	public void createOrReplaceLinkDestination(String linkDestination) throws FileOpException
	{
		// createLink writes the destination text into a sibling file named after the delegate with
		// ".link" added. It wraps any failure in a FileOpException.
		createLink(linkDestination, this.isAttributeFor);
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#getIsReadable()
	 */
	public boolean getIsReadable() throws CommonException
	{
		FileInputStream fis = null;
		try
		{
			// Readability is tested by opening the file. A missing file, or one that cannot be
			// opened, makes the method return false.
			fis = new FileInputStream(isAttributeFor.getDelegate());
		}
		catch (FileNotFoundException e)
		{
			return false; // if this happens, there is no
			// way of determining whether the file was
			// accessible or not
		}
		try
		{
			// A byte is read only when available() reports more than one. For example, a file
			// reporting 0 or 1 still counts as readable once it has opened.
			if (fis.available() > 1)
			{
				fis.read();
			}
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			try
			{
				// fis cannot be null here, because a failed open returned earlier, before the try
				// block that owns this finally.
				fis.close();
			}
			catch (IOException e1)
			{
				log.debug("Unable to close FileInputStream for " + isAttributeFor.getDelegate().getAbsolutePath());
			}
		}
		return true;
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#getIsHidden()
	 */
	public boolean getIsHidden() throws CommonException
	{
		return isAttributeFor.getDelegate().isHidden();
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#getLastModifiedDate()
	 */
	public Calendar getLastModifiedDate() throws CommonException
	{
		Calendar cal = Calendar.getInstance();
		// java.io.File.lastModified returns 0 for a missing file or an I/O error, which gives a
		// Calendar at the epoch instead of an exception.
		cal.setTime(new Date(isAttributeFor.getDelegate().lastModified()));
		return cal;
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#setLastModifiedDate(java.util.Calendar)
	 */
	public void setLastModifiedDate(Calendar lastModifiedDate) throws CommonException
	{
		// setLastModified reports failure by returning false, and this turns that into a
		// CommonException. The inherited setTo then reads the date back and logs a warning if it
		// differs at second precision.
		if (!isAttributeFor.getDelegate().setLastModified(lastModifiedDate.getTime().getTime()))
		{
			throw new CommonException("Unable to modify the 'last modification time' of file "
					+ isAttributeFor.getDelegate().getAbsolutePath());
		}
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#getSupportedReadCapabilities()
	 */
	public long getSupportedReadCapabilities() throws CommonException
	{
		// The mask is 1 | 256 | 4096 = 4353. Only these three bits lead the inherited code to call
		// getIsReadable, getIsHidden and getLastModifiedDate.
		return Attributes.ATTR_READ | Attributes.ATTR_HIDDEN | Attributes.DATE_MODIFIED;
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#getSupportedWriteCapabilities()
	 */
	public long getSupportedWriteCapabilities() throws CommonException
	{
		// Since only DATE_MODIFIED is writable, setTo can copy nothing into this object except the
		// last-modified time.
		return Attributes.DATE_MODIFIED;
	}

	public boolean getIsExecutable() throws CommonException
	{
		throw new MethodNotImplementedException("getIsExecutable");
	}

	public boolean getIsSystem() throws CommonException
	{
		throw new MethodNotImplementedException("getIsSystem");
	}

	public boolean getIsWritable() throws CommonException
	{
		throw new MethodNotImplementedException("getIsWritable");
	}

	public boolean getIsCompressed() throws CommonException
	{
		throw new MethodNotImplementedException("getIsCompressed");
	}

	public boolean getIsArchiveFlagSet() throws CommonException
	{
		throw new MethodNotImplementedException("getIsArchiveFlagSet");
	}

	public void setIsArchiveFlagSet(boolean newArchiveFlag) throws CommonException
	{
		throw new MethodNotImplementedException("setIsArchiveFlagSet");
	}

	public void setIsCompressed(boolean isCompressed) throws CommonException
	{
		throw new MethodNotImplementedException("setIsCompressed");
	}

	public void setIsSystem(boolean isSystem) throws CommonException
	{
		throw new MethodNotImplementedException("setIsSystem");
	}

	public void setIsReadable(boolean newVal) throws CommonException
	{
		throw new MethodNotImplementedException("setIsReadable");
	}

	public void setIsWritable(boolean newVal) throws CommonException
	{
		throw new MethodNotImplementedException("setIsWritable");
	}

	public void setIsExecutable(boolean isExecutable) throws CommonException
	{
		throw new MethodNotImplementedException("setIsExecutable");
	}

	public void setOwnerID(int ownerID) throws CommonException
	{
		throw new MethodNotImplementedException("setOwnerID");
	}

	public int getOwnerID() throws CommonException
	{
		throw new MethodNotImplementedException("getOwnerID");
	}

	public void setGroupID(int groupID) throws CommonException
	{
		throw new MethodNotImplementedException("setGroupID");
	}

	public int getGroupID() throws CommonException
	{
		throw new MethodNotImplementedException("getGroupID");
	}

	public Calendar getLastAccessDate() throws CommonException
	{
		throw new MethodNotImplementedException("getLastAccessDate");
	}

	public Calendar getCreationDate() throws CommonException
	{
		throw new MethodNotImplementedException("getCreationDate");
	}

	public void setLastAccessDate(Calendar newDate) throws CommonException
	{
		throw new MethodNotImplementedException("setLastAccessDate");
	}

	public void setCreationDate(Calendar newDate) throws CommonException
	{
		throw new MethodNotImplementedException("setCreationDate");
	}

	/**
	 * @param hidden
	 * @throws CommonException
	 */
	public void setIsHidden(boolean hidden) throws CommonException
	{
		throw new MethodNotImplementedException("setIsHidden");
	}

	/**
	 * Package-private access to the wrapped file object, the same one passed to the constructor.
	 */
	JavaBasedFileOrDirectory getRelatedFileObject()
	{
		return this.isAttributeFor;
	}
}
