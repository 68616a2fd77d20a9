package tcdc.common.beans.device.attributes;

import java.io.Serializable;
import java.util.Calendar;

import tcdc.common.exception.CommonException;
import tcdc.common.exception.FileOpException;

/**
 * This interface is a general struct interface, that all implementations, even
 * if they are empty implementations must obey.
 */
public interface Attributes extends Serializable
{
	/**
	 * Is the resource readable?
	 */
	public static final int ATTR_READ = 1;

	/**
	 * Is the resource writable?
	 */
	public static final int ATTR_WRITE = 2;

	/**
	 * Is the resource executable?
	 */
	public static final int ATTR_EXECUTE = 4;

	/**
	 * Is the resource owned?
	 */
	public static final int ATTR_OWNER = 8;

	/**
	 * Is the resource part of a group?
	 */
	public static final int ATTR_GROUP = 16;

	/**
	 * Capability for links
	 */
	public static final int ATTR_LINKS = 32;

	/**
	 * Is the resource hidden?
	 */
	public static final int ATTR_HIDDEN = 256;

	/**
	 * Is the resource a system file?
	 */
	public static final int ATTR_SYSTEM = 512;

	/**
	 * Is the resource compressed?
	 */
	public static final int ATTR_COMPRESSED = 1024;

	/**
	 * Is the resource archived?
	 */
	public static final int ATTR_ARCHIVE = 2048;

	/**
	 * The last modification date
	 */
	public static final int DATE_MODIFIED = 4096;

	/**
	 * The last access date
	 */
	public static final int DATE_ACCESSED = 8192;

	/**
	 * The creation date
	 */
	public static final int DATE_CREATED = 65536;

	/**
	 * Is the file readable?
	 * 
	 * @return the flag
	 * @throws CommonException
	 */
	public boolean getIsReadable() throws CommonException;

	/**
	 * AbstractAttributesImpl calls these flag getters only for capabilities in the read mask.
	 * JavaAttributesImplementation throws MethodNotImplementedException for those outside its
	 * mask, so callers should check isReadCapabilitySupported first.
	 */
	public boolean getIsWritable() throws CommonException;

	public boolean getIsExecutable() throws CommonException;

	public boolean getIsHidden() throws CommonException;

	public boolean getIsSystem() throws CommonException;

	public boolean getIsCompressed() throws CommonException;

	public boolean getIsArchiveFlagSet() throws CommonException;

	/**
	 * setTo calls these setters only for bits the source can read and this object can write.
	 * Outside that mask an implementation may reject them, as JavaAttributesImplementation does.
	 */
	public void setIsArchiveFlagSet(boolean archiveFlagSet) throws CommonException;

	public void setIsCompressed(boolean compressed) throws CommonException;

	public void setIsSystem(boolean system) throws CommonException;

	public void setIsHidden(boolean hidden) throws CommonException;

	public void setIsReadable(boolean readable) throws CommonException;

	/**
	 * setTo may call setIsWritable(true) before copying the other values, and then set the
	 * source's value last.
	 */
	public void setIsWritable(boolean writable) throws CommonException;

	public void setIsExecutable(boolean executable) throws CommonException;

	/**
	 * Owner and group IDs are plain ints, compared by value in attribute comparisons.
	 */
	public void setOwnerID(int ownerID) throws CommonException;

	public int getOwnerID() throws CommonException;

	public void setGroupID(int groupID) throws CommonException;

	public int getGroupID() throws CommonException;

	/**
	 * AbstractAttributesImpl ignores the milliseconds of the calendars these return when
	 * comparing, and leaves the calendars unchanged.
	 */
	public Calendar getLastAccessDate() throws CommonException;

	public Calendar getLastModifiedDate() throws CommonException;

	public Calendar getCreationDate() throws CommonException;

	/**
	 * JavaAttributesImplementation throws CommonException when the file system refuses a new
	 * modification time. setTo lets that propagate but ignores CommonRuntimeException.
	 */
	public void setLastAccessDate(Calendar lastAccessDate) throws CommonException;

	public void setLastModifiedDate(Calendar lastModifiedDate) throws CommonException;

	public void setCreationDate(Calendar creationDate) throws CommonException;

	/**
	 * Similar to the standard 'setTo' method of a datastructure, once this method
	 * has executed, as much information about the param <tt>attributes</tt>
	 * should be carried.
	 * <p>
	 * In other words, d0 = d1.set(d2) would make d1's state changes such that d1 ==
	 * d2 when questioned.
	 * 
	 * @param attributes
	 * @throws CommonException
	 */
	public void setTo(Attributes attributes) throws CommonException;

	/**
	 * Get all the capabilities this implementation of attributes can capture the
	 * state of.
	 * 
	 * @return the capabilities as a bitmap.
	 * @throws CommonException
	 */
	public long getSupportedReadCapabilities() throws CommonException;

	/**
	 * Get all the capabilities this implementation of attributes supports
	 * manipulation of.
	 * 
	 * @return the capabilities as a bitmap
	 * @throws CommonException
	 */
	public long getSupportedWriteCapabilities() throws CommonException;

	/**
	 * Is the read capability specified by this
	 * 
	 * @param capability the capability
	 * @return true or false
	 * @throws CommonException
	 */
	public boolean isReadCapabilitySupported(int capability) throws CommonException;

	/**
	 * Is the write capability specified by this
	 * 
	 * @param capability the capability
	 * @return true or false
	 * @throws CommonException
	 */
	public boolean isWriteCapabilitySupported(int capability) throws CommonException;

	/**
	 * Compare the given attributes of this object to the passed in object.
	 * 
	 * @param otherAttributes the object to compare <tt>this</tt> to
	 * @return the comparison result
	 * @throws CommonException
	 */
	public ComparisonResult areAttributesEqual(Attributes otherAttributes) throws CommonException;

	/**
	 * Compare the 'semantically given' attributes of this object to the passed in
	 * object. This is loosely defined to mean only attributes that are both in
	 * read and write sets. For example, if this object supports both readability
	 * and writability, but the incoming object only supports readability, then the
	 * comparison will be true if only the readablility attributes are the same.
	 * 
	 * @param otherAttributes the object to compare <tt>this</tt> to
	 * @return the comparison result
	 * @throws CommonException
	 */
	public ComparisonResult areAttributesSemanticallyEqual(Attributes otherAttributes) throws CommonException;

	/**
	 * Compare <tt>o</tt> to <code>this</code>.
	 * 
	 * @param o the object to compare <tt>this</tt> to
	 * @return true or false
	 */
	public boolean equals(Object o);

	/**
	 * Render the names of the capabilities in the given mask as a single String.
	 * 
	 * @param capabilitiesMask a bitfield indicating which capabilities will be
	 *            rendered
	 * @return the capability names, separated by spaces
	 */
	public String getCapabilitiesAsString(long capabilitiesMask);

	/**
	 * @return the link information object which holds all the information related
	 *         to a link operating system object.
	 */
	public LinkInfo getLinkInfo();

	/**
	 * Create a link at this position, which refers to the resource that
	 * linkDestination resprents.
	 * 
	 * @param linkDestination the destination
	 * @throws FileOpException If it is not possible to create the link.
	 */
	public void createOrReplaceLinkDestination(String linkDestination) throws FileOpException;

	/**
	 * Does the implementation support creation of links using the
	 * createOrReplaceLinkDestination method
	 * 
	 * @return true if links can be created
	 * @throws CommonException
	 */
	public boolean supportsLinkCreation() throws CommonException;
}
