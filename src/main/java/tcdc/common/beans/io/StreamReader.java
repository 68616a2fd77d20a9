package tcdc.common.beans.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import tcdc.common.exception.CommonException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;

/**
 * Provide an InputStream which can read files.
 */
public interface StreamReader {

	/**
	 * Create a stream reader for the file at file.
	 * @param file The file which the input stream is to be opened to.
	 * @return An input stream to read the file.
	 * @throws IOException Thrown if there are IO problems.
	 * @throws FactoryException Thrown if there are problems loading the factory.
	 * @throws FindException Thrown if it is not possible to find the URI.
	 * @throws CommonException Rethrown by underlying exceptions.
	 */
	InputStream readFile(URI file) throws IOException, FactoryException, FindException, CommonException;

}
