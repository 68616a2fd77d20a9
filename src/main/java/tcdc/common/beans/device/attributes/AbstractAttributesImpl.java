package tcdc.common.beans.device.attributes;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.File;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.CommonRuntimeException;
import tcdc.common.exception.FileOpException;

/**
 * Abstract super class for the attribute implementations, it offers common
 * functionality
 */
public abstract class AbstractAttributesImpl implements Attributes
{
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(AbstractAttributesImpl.class);

	/**
	 * Used only for the timestamps in comparison messages: medium date style, long time style,
	 * default locale.
	 */
	private DateFormat formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
			SimpleDateFormat.LONG);

	/**
	 * Markers returned by isAttributeSet: N when the capability is not in the read mask, * when
	 * the flag is set, - when it is clear.
	 */
	private static final String _ATTR_NOT_SUPPORTED = "N";

	private static final String _ATTR_IS_SET = "*";

	private static final String _ATTR_IS_NOT_SET = "-";

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#supportsLinkCreation()
	 */
	public boolean supportsLinkCreation() throws CommonException
	{
		// Link creation counts as supported only when ATTR_LINKS is in the write mask. Reading it
		// is not required.
		return isWriteCapabilitySupported(Attributes.ATTR_LINKS);
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#getCapabilitiesAsString(long)
	 */
	public String getCapabilitiesAsString(long capabilitiesMask)
	{
		// Names are appended in this fixed order, not in bit order, and each is followed by a
		// space. Example: ATTR_HIDDEN | DATE_MODIFIED (256 + 4096 = 4352) gives "Hidden D-Modified
		// ", and a zero mask gives an empty string. Bits with no branch below add nothing.
		StringBuffer capabilitiesString = new StringBuffer();
		if ((capabilitiesMask & Attributes.ATTR_ARCHIVE) != 0)
		{
			capabilitiesString.append("Archive ");
		}
		if ((capabilitiesMask & Attributes.ATTR_COMPRESSED) != 0)
		{
			capabilitiesString.append("Compressed ");
		}
		if ((capabilitiesMask & Attributes.ATTR_EXECUTE) != 0)
		{
			capabilitiesString.append("Execute ");
		}
		if ((capabilitiesMask & Attributes.ATTR_GROUP) != 0)
		{
			capabilitiesString.append("Group ");
		}
		if ((capabilitiesMask & Attributes.ATTR_HIDDEN) != 0)
		{
			capabilitiesString.append("Hidden ");
		}
		if ((capabilitiesMask & Attributes.ATTR_OWNER) != 0)
		{
			capabilitiesString.append("Owner ");
		}

		if ((capabilitiesMask & Attributes.ATTR_SYSTEM) != 0)
		{
			capabilitiesString.append("System ");
		}
		if ((capabilitiesMask & Attributes.ATTR_WRITE) != 0)
		{
			capabilitiesString.append("Write ");
		}

		if ((capabilitiesMask & Attributes.DATE_ACCESSED) != 0)
		{
			capabilitiesString.append("D-Accessed ");
		}
		if ((capabilitiesMask & Attributes.DATE_MODIFIED) != 0)
		{
			capabilitiesString.append("D-Modified ");
		}
		if ((capabilitiesMask & Attributes.DATE_CREATED) != 0)
		{
			capabilitiesString.append("D-Created ");
		}

		return capabilitiesString.toString();
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#isReadCapabilitySupported(int)
	 */
	public boolean isReadCapabilitySupported(int capability) throws CommonException
	{
		// True if any bit of capability is in the read mask, so a combined mask passes when only
		// one of its bits is supported.
		return ((getSupportedReadCapabilities() & capability) != 0);
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#isWriteCapabilitySupported(int)
	 */
	public boolean isWriteCapabilitySupported(int capability) throws CommonException
	{
		return ((getSupportedWriteCapabilities() & capability) != 0);
	}

	/**
	 * toString method impl
	 */
	public String toString()
	{
		try
		{
			// The boolean part comes first, then the dates, each date prefixed by a space.
			return stringifyBooleanParts() + " " + stringifyDatePart();
		}
		catch (CommonException ce)
		{
			// A failing getter becomes this bracketed text, so the checked CommonException never
			// leaves toString.
			return "[error doing toString() on Attributes implementation: " + ce.getMessage() + "]";
		}
	}

	/**
	 * Convert the date stamp parts of this object into a string.
	 * 
	 * @return the string
	 * @throws CommonException re-thrown exception
	 */
	private String stringifyDatePart() throws CommonException
	{
		StringBuffer buffer = new StringBuffer();
		// A date is printed only when its bit is in the read mask, so getters that throw for
		// unsupported dates are never reached.
		if (isReadCapabilitySupported(Attributes.DATE_MODIFIED))
		{
			buffer.append(" LM: ").append(
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(
							getLastModifiedDate().getTime()));
		}
		if (isReadCapabilitySupported(Attributes.DATE_ACCESSED))
		{
			buffer.append(" LA: ").append(
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(
							getLastAccessDate().getTime()));
		}
		if (isReadCapabilitySupported(Attributes.DATE_CREATED))
		{
			buffer.append(" CR: ").append(
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(getCreationDate().getTime()));
		}
		return buffer.toString();
	}

	/**
	 * Get a string repersentation of the boolean parts of the Attribute
	 * 
	 * @return the string
	 * @throws CommonException re-thrown exception
	 */
	private String stringifyBooleanParts() throws CommonException
	{
		// {6} is Hidden: it is last in the array but shown third. With the read mask ATTR_READ |
		// ATTR_HIDDEN | DATE_MODIFIED and a readable, non-hidden file this gives "Arc:N Comp:N
		// Hid:-, Exe:N Read:* Write:N System:N".
		return MessageFormat.format("Arc:{0} Comp:{1} Hid:{6}, Exe:{2} Read:{3} Write:{4} System:{5}",
				new Object[] { isAttributeSet(Attributes.ATTR_ARCHIVE), isAttributeSet(Attributes.ATTR_COMPRESSED),
						isAttributeSet(Attributes.ATTR_EXECUTE), isAttributeSet(Attributes.ATTR_READ), isAttributeSet(Attributes.ATTR_WRITE),
						isAttributeSet(Attributes.ATTR_SYSTEM), isAttributeSet(Attributes.ATTR_HIDDEN) });
	}

	/**
	 * is the attribute set/ not set?
	 * 
	 * @param capability the bitmap flag to use to determine if the attribute is
	 *            set
	 * @return the string *, -, or N
	 * @throws CommonException re-thrown exception
	 */
	private String isAttributeSet(int capability) throws CommonException
	{
		// This check comes first, so no getter is called for a capability outside the read mask.
		if (!isReadCapabilitySupported(capability))
		{
			return _ATTR_NOT_SUPPORTED;
		}
		switch (capability)
		{
			case Attributes.ATTR_READ:
				return getIsReadable() ? _ATTR_IS_SET : _ATTR_IS_NOT_SET;
			case Attributes.ATTR_WRITE:
				return getIsWritable() ? _ATTR_IS_SET : _ATTR_IS_NOT_SET;
			case Attributes.ATTR_EXECUTE:
				return getIsExecutable() ? _ATTR_IS_SET : _ATTR_IS_NOT_SET;
			case Attributes.ATTR_HIDDEN:
				return getIsHidden() ? _ATTR_IS_SET : _ATTR_IS_NOT_SET;
			case Attributes.ATTR_SYSTEM:
				return getIsSystem() ? _ATTR_IS_SET : _ATTR_IS_NOT_SET;
			case Attributes.ATTR_COMPRESSED:
				return getIsCompressed() ? _ATTR_IS_SET : _ATTR_IS_NOT_SET;
			case Attributes.ATTR_ARCHIVE:
				return getIsArchiveFlagSet() ? _ATTR_IS_SET : _ATTR_IS_NOT_SET;
			// Capabilities with no boolean getter, such as owner or group, end up here once they
			// pass the read-mask check. They yield this text instead of a marker.
			default:
				return "Dont know how to support capability: " + capability;
		}
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#areAttributesEqual(tcdc.common.beans.device.attributes.Attributes)
	 */
	public ComparisonResult areAttributesEqual(Attributes otherAttributes) throws CommonException
	{
		// Only capabilities both sides can read are compared and the rest are ignored, so two
		// objects sharing no read bits compare equal.
		long capabilities = getSupportedReadCapabilities() & otherAttributes.getSupportedReadCapabilities();
		return performComparison(capabilities, otherAttributes);
	}

	/**
	 * @see tcdc.common.beans.device.attributes.Attributes#areAttributesSemanticallyEqual(tcdc.common.beans.device.attributes.Attributes)
	 */
	public ComparisonResult areAttributesSemanticallyEqual(Attributes otherAttributes) throws CommonException
	{
		// The mask is narrowed to bits in both read masks and both write masks. Two
		// JavaAttributesImplementation instances keep only DATE_MODIFIED (4096).
		long capabilities = getSupportedReadCapabilities() & otherAttributes.getSupportedReadCapabilities();
		capabilities = capabilities & getSupportedWriteCapabilities();
		capabilities = capabilities & otherAttributes.getSupportedWriteCapabilities();
		if (log.isDebugEnabled())
		{
			log.debug("Performing areAttributesSemanticallyEqual using a capabilities of: " + getCapabilitiesAsString(capabilities));
		}
		return performComparison(capabilities, otherAttributes);
	}

	/**
	 * Actually perform the comparison of the two attributes.
	 * 
	 * @param capabilities the capabilities in the form of a bitmap to use when
	 *            performing the comparison
	 * @param otherAttributes the attributes object to compare <code>this</code> to
	 * @return the comparison result
	 * @throws CommonException re-thrown exception
	 */
	private ComparisonResult performComparison(long capabilities, Attributes otherAttributes) throws CommonException
	{
		// Every selected check runs and each failing one adds its message, so all differences are
		// reported, not just the first. An empty mask yields an equal result with no reasons.
		ComparisonResult result = new ComparisonResult();

		if ((capabilities & Attributes.ATTR_ARCHIVE) != 0)
		{
			result.and(getIsArchiveFlagSet() == otherAttributes.getIsArchiveFlagSet(), "Equals failed because archive bit differs");
		}
		if ((capabilities & Attributes.ATTR_COMPRESSED) != 0)
		{
			result.and(getIsCompressed() == otherAttributes.getIsCompressed(), "Equals failed because compression bit differs");
		}
		if ((capabilities & Attributes.ATTR_EXECUTE) != 0)
		{
			result.and(getIsExecutable() == otherAttributes.getIsExecutable(), "Equals failed because execute bit differs");
		}

		if ((capabilities & Attributes.ATTR_GROUP) != 0)
		{
			// IDs are ints, so == compares their values.
			result.and(getGroupID() == otherAttributes.getGroupID(), "Equals failed because group ID differs");
		}
		if ((capabilities & Attributes.ATTR_HIDDEN) != 0)
		{
			result.and(getIsHidden() == otherAttributes.getIsHidden(), "Equals failed because hidden bit differs");
		}
		if ((capabilities & Attributes.ATTR_OWNER) != 0)
		{
			result.and(getOwnerID() == otherAttributes.getOwnerID(), "Equals failed because owner ID differs");
		}
		if ((capabilities & Attributes.ATTR_READ) != 0)
		{
			result.and(getIsReadable() == otherAttributes.getIsReadable(), "Equals failed because read bit differs");
		}
		if ((capabilities & Attributes.ATTR_SYSTEM) != 0)
		{
			result.and(getIsSystem() == otherAttributes.getIsSystem(), "Equals failed because system bit differs");
		}
		if ((capabilities & Attributes.ATTR_WRITE) != 0)
		{
			result.and(getIsWritable() == otherAttributes.getIsWritable(), "Equals failed because write bit differs");
		}

		if ((capabilities & Attributes.DATE_ACCESSED) != 0)
		{
			// compareTimestamps ignores the milliseconds, so dates that agree to the second
			// match.
			result.and(compareTimestamps(getLastAccessDate(), otherAttributes.getLastAccessDate()), getDateComparisonMessage(
					"last access date", getLastAccessDate(), otherAttributes.getLastAccessDate()));
		}

		if ((capabilities & Attributes.DATE_CREATED) != 0)
		{
			result.and(compareTimestamps(getCreationDate(), otherAttributes.getCreationDate()), getDateComparisonMessage("creation date",
					getCreationDate(), otherAttributes.getCreationDate()));
		}
		if ((capabilities & Attributes.DATE_MODIFIED) != 0)
		{
			result.and(compareTimestamps(getLastModifiedDate(), otherAttributes.getLastModifiedDate()), getDateComparisonMessage(
					"last modification date", getLastModifiedDate(), otherAttributes.getLastModifiedDate()));
		}

		return result;
	}

	/**
	 * Does <code>this</code> object equal object o?
	 */
	public boolean equals(Object other)
	{
		// Null or any argument that is not an Attributes is unequal.
		if (!(other instanceof Attributes))
		{
			return false;
		}
		try
		{
			// Equality means equal over the shared read capabilities. A CommonException raised
			// during the comparison is logged and reported as unequal.
			return this.areAttributesEqual((Attributes) other).isEqual();
		}
		catch (CommonException ce)
		{
			log.error("Error performing equals ", ce);
			return false;
		}
	}

	/**
	 * final implementation because I don't think this can be done any other way..
	 * ;)
	 * 
	 * @see tcdc.common.beans.device.attributes.Attributes#setTo(tcdc.common.beans.device.attributes.Attributes)
	 */
	public final void setTo(Attributes attributes) throws CommonException
	{
		// Only capabilities the source can read and this object can write are copied; everything
		// else keeps its current value.
		long attributeIntersection = (attributes.getSupportedReadCapabilities() & getSupportedWriteCapabilities());
		// If the write flag is copied, this object is made writable before any other setter runs,
		// and the source's own write flag is applied last (below). This way a read-only source
		// does not leave this object read-only while other values are still being set.
		if ((attributeIntersection & Attributes.ATTR_WRITE) != 0)
		{
			setIsWritable(true);
		}
		if ((attributeIntersection & Attributes.ATTR_ARCHIVE) != 0)
		{
			setIsArchiveFlagSet(attributes.getIsArchiveFlagSet());
		}
		if ((attributeIntersection & Attributes.ATTR_COMPRESSED) != 0)
		{
			setIsCompressed(attributes.getIsCompressed());
		}
		if ((attributeIntersection & Attributes.ATTR_EXECUTE) != 0)
		{
			setIsExecutable(attributes.getIsExecutable());
		}
		if ((attributeIntersection & Attributes.ATTR_GROUP) != 0)
		{
			setGroupID(attributes.getGroupID());
		}
		if ((attributeIntersection & Attributes.ATTR_HIDDEN) != 0)
		{
			setIsHidden(attributes.getIsHidden());
		}
		if ((attributeIntersection & Attributes.ATTR_OWNER) != 0)
		{
			setOwnerID(attributes.getOwnerID());
		}
		if ((attributeIntersection & Attributes.ATTR_READ) != 0)
		{
			setIsReadable(attributes.getIsReadable());
		}
		if ((attributeIntersection & Attributes.ATTR_SYSTEM) != 0)
		{
			setIsSystem(attributes.getIsSystem());
		}
		if ((attributeIntersection & Attributes.DATE_ACCESSED) != 0)
		{
			// A CommonRuntimeException while copying a date skips only that date. A
			// CommonException still aborts setTo.
			try
			{
				Calendar newLastAccessDate = attributes.getLastAccessDate();
				setLastAccessDate(newLastAccessDate);
			}
			catch (CommonRuntimeException cre)
			{
				// ignored
			}
		}
		if ((attributeIntersection & Attributes.DATE_CREATED) != 0)
		{
			try
			{
				Calendar newCreationDate = attributes.getCreationDate();
				setCreationDate(newCreationDate);
				if (!compareTimestamps(getCreationDate(), newCreationDate))
				{
					log.warn(getDateComparisonMessage("creation date", newCreationDate, getCreationDate()));
				}
			}
			catch (CommonRuntimeException cre)
			{
				// ignored
			}
		}
		if ((attributeIntersection & Attributes.DATE_MODIFIED) != 0)
		{
			try
			{
				Calendar newModifiedDate = attributes.getLastModifiedDate();
				setLastModifiedDate(newModifiedDate);
				if (!compareTimestamps(getLastModifiedDate(), newModifiedDate))
				{
					log.warn(getDateComparisonMessage("last modification date", newModifiedDate, getLastModifiedDate()));
				}
			}
			catch (CommonRuntimeException cre)
			{
				// ignored
			}
		}
		// Must stay last; see the forced setIsWritable(true) above.
		if ((attributeIntersection & Attributes.ATTR_WRITE) != 0)
		{
			setIsWritable(attributes.getIsWritable());
		}
	}

	/**
	 * Compare dates, ignoring the milliseconds. Neither calendar is changed.
	 * 
	 * @param existingTimestamp the existing time stamp
	 * @param newTimestamp the new time stamp
	 * @return true if they are equal
	 */
	private boolean compareTimestamps(Calendar existingTimestamp, Calendar newTimestamp)
	{
		// Both times are rounded down to the second. Example: 12:00:00.250 and 12:00:00.900
		// compare equal.
		return (Math.floorDiv(existingTimestamp.getTimeInMillis(), 1000L) == Math.floorDiv(newTimestamp.getTimeInMillis(), 1000L));
	}

	/**
	 * Construct a date related compairson error message
	 * 
	 * @param fieldName name of the field
	 * @param newTimestamp the new time stamp
	 * @param existingTimestamp the existing time stamp
	 * @return the message
	 */
	private String getDateComparisonMessage(String fieldName, Calendar newTimestamp, Calendar existingTimestamp)
	{
		return MessageFormat.format("warning: {0} did not take on the new timestamp. New t/s is {1} but the "
				+ "object is reporting: {2}", new Object[] { fieldName, formatter.format(newTimestamp.getTime()),
				formatter.format(existingTimestamp.getTime()) });
	}

	/**
	 * Bit of a hack... actually create the link destination by creating a file
	 * with the link destination as it's contents.
	 * 
	 * @param linkDestination the link destination
	 */
	protected void createLink(String linkDestination, File delegate) throws FileOpException
	{
		OutputStream stream = null;
		try
		{
			// The link is a sibling file named after the delegate plus ".link". It holds the
			// destination text in the platform default charset, and the parent must be a
			// Directory.
			Directory parent = (Directory) delegate.getParent();
			File linkFile = parent.createFileInDirectory(delegate.getName() + ".link");
			stream = linkFile.getWriteStream();
			stream.write(linkDestination.getBytes());
		}
		catch (Throwable t)
		{
			// Any failure, including a runtime error or a failed cast, is rethrown as
			// FileOpException naming both the destination and the file.
			throw new FileOpException("Unable to write the link destination '" + linkDestination + "' to file "
					+ delegate.getFullName(), t);
		}
		finally
		{
			// A failed close is only logged, so it never hides the outcome of the write.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					log.error("Unable to close the stream to this file", e);
				}
			}
		}
	}
}
