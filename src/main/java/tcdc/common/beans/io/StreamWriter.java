package tcdc.common.beans.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import tcdc.common.exception.CommonException;
import tcdc.common.factory.FactoryException;

/**
 * Provide an OutputStream which can create files.
 */
public interface StreamWriter {

	/**
	 * Create a stream to write the file at URI.
	 * @param file The file which the output stream is to be opened to.
	 * @return An output stream to write the file.
	 * @throws IOException Thrown if there are IO problems.
	 * @throws CommonException Rethrown by underlying exceptions.
	 * @throws FactoryException Thrown if there are problems loading the factory.
	 */
	OutputStream writeFile(URI file) throws IOException, CommonException, FactoryException;

}
