/*
 * Reads and changes POSIX file attributes of one JavaBasedFileOrDirectory by passing its path to
 * native JNI methods declared here. The public getters and setters look up the owner's current
 * delegate path, call the matching native method and convert the result. Permission words are
 * masked with UnixFileModes bits, and whole-second time_t values are turned into Calendars and
 * back. Hiding a file renames it, after which the owner's delegate is replaced so later calls use
 * the new path. Link queries go through PosixLinkInfo, and createLink removes an existing link
 * before making a soft link.
 */
package tcdc.common.beans.device.attributes;

import java.util.Calendar;
import java.util.Date;

import tcdc.common.beans.device.File;
import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.FileOpException;
import tcdc.common.exception.RenameException;

public class PosixAttributesImpl
	extends JavaAttributesImplementation {

	private static final long	serialVersionUID	= 1L;

	public PosixAttributesImpl(JavaBasedFileOrDirectory owner) {
		super(owner);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * tcdc.common.beans.device.attributes.JavaAttributesImplementation#createLink
	 * (java.lang.String,
	 * tcdc.common.beans.device.File)
	 */
	protected void createLink(String linkDestination, File delegate)
		throws FileOpException {

		// The path is taken before any removal, so the error message and the native call name the
		// same entry even after delegate.remove().
		String linkSource = delegate.getFullNameNoLink();
		try {
			// An existing entry is replaced only when isLink() reports a link; since isLink()
			// returns false when its native call fails, such a failure also leads to the refusal
			// below.
			if (delegate.exists()) {
				if (!isLink())
					throw new FileOpException("Attempting to create a link to replace a non-link named " + delegate.getFullNameNoLink());
				else
					// We'll just have to remove the destination first.
					delegate.remove();
			}
			// Any CommonException from remove() or from the native call is wrapped, with both
			// paths in the message.
			createSoftLink(linkSource, linkDestination);
		} catch (CommonException e) {
			throw new FileOpException("Unable to create soft link from " + linkDestination + " to " + linkSource,
				e);
		}// end catch()
	}// end createLink()

	protected LinkInfo constructLinkInfo() {
		return new PosixLinkInfo();
	}// end constructLinkInfo()

	private boolean isLink() {
		try {
			long permissionBits = getPermissionBits(getRelatedFileObject().getFullNameNoLink());
			// The whole S_IFLNK pattern must be present: for a mode word of 0120777 the mask
			// yields 0120000, which equals S_IFLNK, so the result is true.
			return (permissionBits & UnixFileModes.S_IFLNK) == UnixFileModes.S_IFLNK;
		} catch (CommonException e) {
			log.error("Unable to determine if " + getRelatedFileObject().getFullName() + " is a link");
		}// end catch()
		return false;
	}// end isLink()

	/**
	 * Native methods get their bodies through JNI; each takes the file path as a string, and the
	 * public wrappers below supply it from the owner object.
	 */
	native String getLinkDestination(String fileName);

	native long getPermissionBits(String fileName)
		throws CommonException;

	native void setPermissionBits(String fileName, int modeToAffect, int newValue)
		throws CommonException;

	native int getOwnerID(String fileName)
		throws CommonException;

	native void setOwnerID(String fileName, int ownerID)
		throws CommonException;

	native int getGroupID(String fileName)
		throws CommonException;

	native void setGroupID(String fileName, int groupID)
		throws CommonException;

	private native long getLastAccessDate(String fileName)
		throws CommonException;

	private native void setLastAccessDate(String fileName, long time_t)
		throws CommonException;

	private native void createSoftLink(String linkSource, String linkDestination)
		throws CommonException;

	/**
	 * Non-static inner class: each call reaches back into the enclosing instance, so results
	 * reflect the file as it is at that moment and nothing is cached.
	 */
	public class PosixLinkInfo
		implements LinkInfo {

		private static final long	serialVersionUID	= 1L;

		public boolean isLink() {
			return PosixAttributesImpl.this.isLink();
		}

		public String linkDestination() {
			return PosixAttributesImpl.this.getLinkDestination(PosixAttributesImpl.this.getRelatedFileObject().getFullNameNoLink());
		}
	}// end inner class PosixLinkInfo

	public String toString() {
		return super.toString() + " " + getRelatedFileObject().getName();
	}

	public boolean getIsWritable()
		throws CommonException {
		long fileMode = getPermissionBits(getRelatedFileObject().getDelegate().getAbsolutePath());
		// Only the owner write bit is tested; group and other write bits do not count. With mode
		// 0644, 0644 & 0200 is 0200, so the file is writable.
		return (fileMode & UnixFileModes.USR_WRITE) == UnixFileModes.USR_WRITE;
	}

	public void setIsWritable(boolean newVal)
		throws CommonException {
		// The owner write bit is passed as the bit to affect and 1 or 0 as its new value; no other
		// bit is named in the call.
		setPermissionBits(getRelatedFileObject().getDelegate().getAbsolutePath(), UnixFileModes.USR_WRITE,
			newVal ? 1 : 0);
	}

	public boolean getIsExecutable()
		throws CommonException {
		long fileMode = getPermissionBits(getRelatedFileObject().getDelegate().getAbsolutePath());
		return (fileMode & UnixFileModes.USR_EXECUTE) == UnixFileModes.USR_EXECUTE;
	}

	public void setIsExecutable(boolean executable)
		throws CommonException {
		setPermissionBits(getRelatedFileObject().getDelegate().getAbsolutePath(),
			UnixFileModes.USR_EXECUTE, executable ? 1 : 0);
	}

	public int getOwnerID()
		throws CommonException {
		// When the owner attribute is not in the read mask, 0 is returned instead of calling the
		// native method or throwing.
		if (isReadCapabilitySupported(Attributes.ATTR_OWNER))
			return getOwnerID(getRelatedFileObject().getDelegate().getAbsolutePath());
		return 0;
	}

	public void setOwnerID(int ownerID)
		throws CommonException {
		// When the owner attribute is not in the write mask, the call returns without doing
		// anything and without an exception.
		if (isWriteCapabilitySupported(Attributes.ATTR_OWNER))
			setOwnerID(getRelatedFileObject().getDelegate().getAbsolutePath(), ownerID);
	}

	public int getGroupID()
		throws CommonException {
		if (isReadCapabilitySupported(Attributes.ATTR_GROUP))
			return getGroupID(getRelatedFileObject().getDelegate().getAbsolutePath());
		return 0;
	}

	public void setGroupID(int groupID)
		throws CommonException {
		if (isWriteCapabilitySupported(Attributes.ATTR_GROUP))
			setGroupID(getRelatedFileObject().getDelegate().getAbsolutePath(), groupID);
	}

	protected Calendar unitTimeToCalendar(long time_t)
		throws CommonException {
		Calendar cal = Calendar.getInstance();
		// time_t counts seconds and Date counts milliseconds, so 1000 becomes 1000000 ms.
		cal.setTime(new Date(time_t * 1000)); // ms

		cal.getTime();

		// A whole-second time_t must not leave a millisecond value.
		if (cal.get(Calendar.MILLISECOND) != 0)
			throw new CommonException("Failed to convert the time_t value of " + time_t + " to a Calendar - we ended up with a Millisecond value!");

		// Round-trip check: dividing the Calendar's millisecond time by 1000 must give back the
		// same time_t, or the conversion is rejected.
		if (cal.getTime().getTime() / 1000 != time_t)
			throw new CommonException("Unable convert the time_t value of " + time_t + " to a Calendar - " + "time_t=" + time_t + " but cal.getTime().getTime() / 1000=" + cal.getTime().getTime() / 1000);

		return cal;
	}

	protected long calendarToUnixTime(Calendar calendarObject) {
		// Truncate the milliseconds - because we can't store 'em in Unix.
		calendarObject.set(Calendar.MILLISECOND, 0);

		// The millisecond field is set on the caller's Calendar, so the argument is changed in
		// place; 1000750 ms becomes 1000000 ms and yields 1000.
		return calendarObject.getTime().getTime() / 1000;
	}

	public void setIsHidden(boolean hide)
		throws CommonException {
		// Unix just looks to see if it starts with a '.' in the filename.
		// So to change it we just change the filename.
		java.io.File theFile = this.getRelatedFileObject().getDelegate();
		String newFilePath = theFile.getParentFile().getAbsolutePath();
		String newFileName = theFile.getName();

		// Handle a flag to make it hidden.
		if (hide) {
			// Only one leading dot is added or removed: notes.txt becomes .notes.txt when hiding,
			// and ..x becomes .x when unhiding, which is still hidden.
			if (!newFileName.startsWith(".")) {
				newFileName = "." + newFileName;
			}// end if()
		}// end if()
		else if (newFileName.startsWith(".")) {
			newFileName = newFileName.substring(1);
		}// end if()

		// If there is a difference between the old name and the new name, then
		// make the change.
		if (!newFileName.equals(theFile.getName())) {
			// The new name stays in the same parent directory, so this is a rename in place.
			java.io.File newFileNameObject = new java.io.File(newFilePath, newFileName);
			if (!theFile.renameTo(newFileNameObject))
				throw new RenameException("Unable to rename file " + theFile.getName() + " to " + newFileName + " in order to 'hide' it");
			// The owner's delegate is swapped only after renameTo succeeds, so on failure it still
			// points at the old name.
			getRelatedFileObject().setDelegate(newFileNameObject);
		}// end if()
	}// end setIsHidden()

	public Calendar getLastAccessDate()
		throws CommonException {
		long lastAccessDate = getLastAccessDate(getRelatedFileObject().getDelegate().getAbsolutePath());
		return unitTimeToCalendar(lastAccessDate);
	}

	public void setLastAccessDate(Calendar lastAccessDate)
		throws CommonException {
		String fileName = getRelatedFileObject().getDelegate().getAbsolutePath();
		long time_t = calendarToUnixTime(lastAccessDate);
		setLastAccessDate(fileName, time_t);
		long realValueOfTheSet = getLastAccessDate(fileName);
		// The value is read back after setting; any difference from the requested time_t makes the
		// set fail.
		if (realValueOfTheSet != time_t)
			throw new CommonException("Unable to set the last access date. The construction of the date value has failed. Attempted to set the time to value=" + time_t + " but upon doing so retrieved date value=" + realValueOfTheSet);
	}

	public long getSupportedWriteCapabilities()
		throws CommonException {
		// UnixAttributesImpl builds on this through super, so ATTR_LINKS appears in its write mask
		// too.
		return super.getSupportedWriteCapabilities() | Attributes.ATTR_LINKS;
	}

	/**
	 * Static, so it can be called without an instance; UnixAttributesImpl compares the result with
	 * 0 to decide whether owner and group changes are offered.
	 */
	public static native long getEffectiveUserID()
		throws CommonException;
}
