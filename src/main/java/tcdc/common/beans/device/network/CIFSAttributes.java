/*
 * Maps the attribute API onto the jcifs SmbFile reached through the wrapped CIFSFileOrDirectory.
 * Each query or change calls getSMBDelegate() afresh, and the methods that catch SmbException
 * rethrow it as CommonException. Hidden and archive flags go through the SMB attribute bitmask,
 * readability and writability through the read-only flag, and times through millisecond values
 * wrapped in Calendar. Executable, system, compressed, owner, group and access time throw
 * MethodNotImplementedException. Links are not supported: the link info reports a plain entry.
 */
package tcdc.common.beans.device.network;

import java.util.Calendar;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import tcdc.common.beans.device.attributes.AbstractAttributesImpl;
import tcdc.common.beans.device.attributes.LinkInfo;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.MethodNotImplementedException;

public class CIFSAttributes extends AbstractAttributesImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * This entry's SmbFile backs every query, and the link info's linkDestination also reads it.
	 */
	private final CIFSFileOrDirectory delegate;
	private LinkInfo linkinfo;

	public CIFSAttributes(CIFSFileOrDirectory dir) {
		this.delegate = dir;
		// Built once here. It always answers "not a link" and names the entry itself as its
		// destination.
		this.linkinfo = new LinkInfo() {
			private static final long serialVersionUID = 1L;

			public boolean isLink() {
				return false;
			}

			public String linkDestination() {
				return delegate.getFullName();
			}
		};
	}

	public void createOrReplaceLinkDestination(String linkDestination)
			throws FileOpException {
		// Hands the work to the inherited createLink, passing this entry.
		createLink(linkDestination, this.delegate);
	}

	public LinkInfo getLinkInfo() {
		return this.linkinfo;
	}

	@Override
	public long getSupportedReadCapabilities() throws CommonException {
		// Fixed capability mask for SMB entries. Write support returns the same value, so both
		// sets always match.
		return 71939L;
	}

	@Override
	public long getSupportedWriteCapabilities() throws CommonException {
		return getSupportedReadCapabilities();
	}

	public boolean getIsReadable() throws CommonException {
		try {
			return this.delegate.getSMBDelegate().canRead();
		} catch (SmbException e) {
			throw new CommonException("Cannot determine readability", e);
		}
	}

	/**
	 * True only when the given bit is set in the entry's attribute word. For example, with
	 * ATTR_HIDDEN it is true exactly when the hidden bit is on.
	 */
	private boolean getAttributeStatus(int attribute) throws CommonException {
		try {
			return (this.delegate.getSMBDelegate()
					.getAttributes() & attribute) != 0;
		} catch (SmbException e) {
			throw new CommonException(
					"Unable to determine attribute status", e);
		}
	}

	public boolean getIsWritable() throws CommonException {
		try {
			return this.delegate.getSMBDelegate()
					.canWrite();
		} catch (SmbException e) {
			throw new CommonException("Cannot determine writability", e);
		}
	}

	public boolean getIsExecutable() throws CommonException {
		throw new MethodNotImplementedException("getIsExecutable");
	}

	public boolean getIsHidden() throws CommonException {
		return getAttributeStatus(SmbFile.ATTR_HIDDEN);
	}

	public boolean getIsSystem() throws CommonException {
		throw new MethodNotImplementedException("getIsSystem");
	}

	public boolean getIsCompressed() throws CommonException {
		throw new MethodNotImplementedException("getIsCompressed");
	}

	public boolean getIsArchiveFlagSet() throws CommonException {
		return getAttributeStatus(SmbFile.ATTR_ARCHIVE);
	}

	public void setIsArchiveFlagSet(boolean newArchiveFlag)
			throws CommonException {
		setAttribute(SmbFile.ATTR_ARCHIVE, newArchiveFlag);
	}

	/**
	 * Read-modify-write of the whole attribute word, so the other bits are sent back as they were.
	 * The flag is subtracted only when it is present, which for the single-bit flags used here
	 * clears just that bit. The word is written back even when nothing changed.
	 */
	private void setAttribute(int attribute, boolean value)
			throws CommonException {
		try {
			int attributes = this.delegate
					.getSMBDelegate().getAttributes();
			if (value) {
				if ((attributes & attribute) == 0) {
					attributes |= attribute;
				}
			} else {
				if ((attributes & attribute) != 0) {
					attributes -= attribute;
				}
			}
			this.delegate.getSMBDelegate().setAttributes(
					attributes);
		} catch (SmbException e) {
			throw new CommonException("Unable to set attribute to new value " +
					value, e);
		}
	}

	public void setIsCompressed(boolean isCompressed) throws CommonException {
		throw new MethodNotImplementedException("setIsCompressed");
	}

	public void setIsSystem(boolean isSystem) throws CommonException {
		throw new MethodNotImplementedException("setIsSystem");
	}

	public void setIsHidden(boolean hidden) throws CommonException {
		setAttribute(SmbFile.ATTR_HIDDEN, hidden);
	}

	public void setIsReadable(final boolean newVal) throws CommonException {
		try {
			// SMB cannot make an entry unreadable: read-only is the nearest, and only for false.
			if (!newVal) {
				this.delegate.getSMBDelegate().setReadOnly();
			}
		} catch (SmbException e) {
			throw new CommonException("Unable to set as read only", e);
		}
	}

	/**
	 * True clears the read-only flag and false sets it; a failure in either branch gets the same
	 * message.
	 */
	public void setIsWritable(final boolean newVal) throws CommonException {
		try {
			if (newVal) {
				this.delegate.getSMBDelegate().setReadWrite();
			} else {
				this.delegate.getSMBDelegate().setReadOnly();
			}
		} catch (SmbException e) {
			throw new CommonException("Unable to set as read/write", e);
		}
	}

	public void setIsExecutable(boolean isExecutable) throws CommonException {
		throw new MethodNotImplementedException("setIsExecutable");
	}

	public void setOwnerID(int ownerID) throws CommonException {
		throw new MethodNotImplementedException("setOwnerID");
	}

	public int getOwnerID() throws CommonException {
		throw new MethodNotImplementedException("getOwnerID");
	}

	public void setGroupID(int groupID) throws CommonException {
		throw new MethodNotImplementedException("setGroupID");
	}

	public int getGroupID() throws CommonException {
		throw new MethodNotImplementedException("getGroupID");
	}

	public Calendar getLastAccessDate() throws CommonException {
		throw new MethodNotImplementedException("getLastAccessDate");
	}

	public Calendar getLastModifiedDate() throws CommonException {
		// Millisecond modification time from jcifs, wrapped through convertLongToCalendar.
		return convertLongToCalendar(this.delegate.getSMBDelegate().getLastModified());
	}

	private Calendar convertLongToCalendar(final long dateTime) {
		// The Calendar uses the default time zone and locale, with the value taken as milliseconds
		// since the epoch.
		final Calendar modified = Calendar.getInstance();
		modified.setTimeInMillis(dateTime);
		return modified;
	}

	public Calendar getCreationDate() throws CommonException {
		try {
			return convertLongToCalendar(this.delegate.getSMBDelegate().createTime());
		} catch (SmbException e) {
			throw new CommonException("Unable to get creation time", e);
		}
	}

	public void setLastAccessDate(Calendar newDate) throws CommonException {
		throw new MethodNotImplementedException("setLastAccessDate");
	}

	public void setLastModifiedDate(final Calendar newDate)
			throws CommonException {
		try {
			// jcifs sends plain attributes with the time, so the entry's own are set back after.
			int attributes = this.delegate.getSMBDelegate().getAttributes();
			this.delegate.getSMBDelegate().setLastModified(newDate.getTimeInMillis());
			this.delegate.getSMBDelegate().setAttributes(attributes);
		} catch (SmbException e) {
			throw new CommonException("Unable to set last modified date", e);
		}
	}

	/**
	 * Same save-and-restore of the attribute word as setLastModifiedDate, here around the creation
	 * time.
	 */
	public void setCreationDate(final Calendar newDate) throws CommonException {
		try {
			int attributes = this.delegate.getSMBDelegate().getAttributes();
			this.delegate.getSMBDelegate().setCreateTime(newDate.getTimeInMillis());
			this.delegate.getSMBDelegate().setAttributes(attributes);
		} catch (SmbException e) {
			throw new CommonException("Unable to set creation date", e);
		}
	}
}
