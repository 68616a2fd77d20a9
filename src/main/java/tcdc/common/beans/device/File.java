package tcdc.common.beans.device;

import java.io.InputStream;
import java.io.OutputStream;

import tcdc.common.beans.device.attributes.Attributes;
import tcdc.common.exception.CommonException;

/**
 * Also Streamable: copyTo reads through getReadStream and writes through the new file's
 * getWriteStream.
 */
public interface File extends Entry, Streamable {
	long size() throws CommonException;

	/**
	 * Moves the file into the given directory. The name of the file moved remains the same.
	 *
	 * @param dir of destination below root
	 * @return File
	 * @throws CommonException
	 */
	File moveTo( Directory dir ) throws CommonException;

	/**
	 * Moves the file into the given directory under the given name.
	 * @see #moveTo(Directory)
	 *
	 * @param dir of destination below root
	 * @return File
	 * @throws CommonException
	 */
	File moveTo( Directory dir, String dstFileName ) throws CommonException;

	/**
	 * Copies the file into the given directory, keeping its name.
	 * @see #copyTo(Directory,String)
	 */
	File copyTo( Directory dst ) throws CommonException;

	/**
	* Copies the file into the given directory under the given name.
	*/
	File copyTo( Directory dst, String dstFileName ) throws CommonException;

	/**
	 * copyTo applies these to the copy after its data has been written.
	 */
	void setFileAttributes( Attributes attributes ) throws CommonException;

	/**
	 * Writing at the end of the existing file.
	 *
	 * @return OutputStream
	 */
	OutputStream getAppendStream() throws CommonException;

	/**
	 * Writing at the given offset of the existing file.
	 */
	OutputStream getAppendStream( long offset ) throws CommonException;

	/**
	 * @return the underlying java.io.File reference
	 */
	java.io.File getDelegate();

	InputStream getReadStream(long offset) throws CommonException;
}
