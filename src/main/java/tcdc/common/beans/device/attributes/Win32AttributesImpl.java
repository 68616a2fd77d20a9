/*
 * Exposes Windows file attributes of one JavaBasedFileOrDirectory through private native JNI
 * methods. Each public accessor takes the owner's current delegate, resolves its absolute path,
 * and passes it with any new value to the matching native method. Nothing is cached, so every call
 * reflects the file as it is at that moment. Both dates share one native getter and setter, told
 * apart by a selector constant.
 */
package tcdc.common.beans.device.attributes;

import java.util.Calendar;

import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.exception.CommonException;
import tcdc.common.exception.MethodNotImplementedException;

public class Win32AttributesImpl
	extends JavaAttributesImplementation {

	private static final long	serialVersionUID	= 1L;

	public Win32AttributesImpl(JavaBasedFileOrDirectory forEntry) {
		super(forEntry);
	}

	/**
	 * One native pair serves both dates; the int argument picks which one, using LAST_ACCESSED or
	 * CREATED below, and Calendar objects cross the native boundary directly.
	 */
	private native Calendar getFileDate(String absolutePath, int dateSelector);

	private native void setFileDate(String absolutePath, int dateSelector, Calendar newDate);

	/**
	 * Passed unchanged as dateSelector to getFileDate and setFileDate.
	 */
	private static final int	LAST_ACCESSED	= 2;

	private static final int	CREATED			= 3;

	public Calendar getLastAccessDate()
		throws CommonException {
		// No time_t conversion is done here; the Calendar comes straight from native code.
		return getFileDate(getRelatedFileObject().getDelegate().getAbsolutePath(), LAST_ACCESSED);
	}

	public Calendar getCreationDate()
		throws CommonException {
		return getFileDate(getRelatedFileObject().getDelegate().getAbsolutePath(), CREATED);
	}

	public void setLastAccessDate(Calendar newDate)
		throws CommonException {
		setFileDate(getRelatedFileObject().getDelegate().getAbsolutePath(), LAST_ACCESSED, newDate);
	}

	public void setCreationDate(Calendar newDate)
		throws CommonException {
		setFileDate(getRelatedFileObject().getDelegate().getAbsolutePath(), CREATED, newDate);
	}

	public boolean getIsArchiveFlagSet()
		throws CommonException {
		return getIsArchiveFlagSet(getRelatedFileObject().getDelegate().getAbsolutePath());
	}

	public void setIsArchiveFlagSet(boolean newArchiveFlag)
		throws CommonException {
		// Of the native setters, only this one declares CommonException; the others declare none.
		setIsArchiveFlagSet(getRelatedFileObject().getDelegate().getAbsolutePath(), newArchiveFlag);
	}

	public boolean getIsCompressed()
		throws CommonException {
		return getIsCompressed(getRelatedFileObject().getDelegate().getAbsolutePath());
	}

	public void setIsCompressed(boolean isCompressed)
		throws CommonException {
		setIsCompressed(getRelatedFileObject().getDelegate().getAbsolutePath(), isCompressed);
	}

	public boolean getIsHidden()
		throws CommonException {
		return getIsHidden(getRelatedFileObject().getDelegate().getAbsolutePath());
	}

	public void setIsHidden(boolean hidden)
		throws CommonException {
		setIsHidden(getRelatedFileObject().getDelegate().getAbsolutePath(), hidden);
	}

	public boolean getIsSystem()
		throws CommonException {
		return getIsSystem(getRelatedFileObject().getDelegate().getAbsolutePath());
	}

	public void setIsSystem(boolean isSystem)
		throws CommonException {
		setIsSystem(getRelatedFileObject().getDelegate().getAbsolutePath(), isSystem);
	}

	public boolean getIsWritable()
		throws CommonException {
		return getIsWritable(getRelatedFileObject().getDelegate().getAbsolutePath());
	}

	public void setIsWritable(boolean newVal)
		throws CommonException {
		setIsWritable(getRelatedFileObject().getDelegate().getAbsolutePath(), newVal);
	}

	public boolean getIsReadable()
		throws CommonException {
		throw new MethodNotImplementedException("getIsReadable");
	}

	public void setIsReadable(boolean flag)
		throws CommonException {
		throw new MethodNotImplementedException("setIsReadable");
	}

	/**
	 * Private native helpers take the absolute path; the public methods above are their only
	 * callers in this class.
	 */
	private native boolean getIsArchiveFlagSet(String absolutePath);

	private native void setIsArchiveFlagSet(String absolutePath, boolean newArchiveFlag)
		throws CommonException;

	private native boolean getIsCompressed(String absolutePath);

	private native void setIsCompressed(String absolutePath, boolean isCompressed);

	private native boolean getIsHidden(String absolutePath);

	private native void setIsHidden(String absolutePath, boolean hidden);

	private native boolean getIsSystem(String absolutePath);

	private native void setIsSystem(String absolutePath, boolean isSystem);

	private native boolean getIsWritable(String absolutePath);

	private native void setIsWritable(String absolutePath, boolean newVal);

	// Capability bit mask supported on Win32.
	public long getSupportedReadCapabilities()
		throws CommonException {
		// The read and write masks are the same constant, so each attribute reported as readable
		// is also reported as writable.
		return 81666L;
	}

	public long getSupportedWriteCapabilities()
		throws CommonException {
		return 81666L;
	}
}
