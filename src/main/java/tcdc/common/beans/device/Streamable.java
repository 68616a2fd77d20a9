package tcdc.common.beans.device;

import java.io.InputStream;
import java.io.OutputStream;

import tcdc.common.exception.CommonException;

/**
 * Provides input/output semantics.
 *  
 */
public interface Streamable {
	/**
	 * provides a stream to write to. It is the caller's responsibility to
	 * close this stream
	 * 
	 * @return some output stream
	 * @throws CommonException
	 *  
	 */
	public OutputStream getWriteStream() throws CommonException;

	/**
	 * provides a stream to read from. It is the caller's responsibility to
	 * close this stream
	 * 
	 * @return some input stream
	 * @throws CommonException
	 *  
	 */
	public InputStream getReadStream() throws CommonException;
}
