package tcdc.common.beans.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.log4j.Logger;

import tcdc.common.exception.CommonException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;

/**
 * A StreamWriter which sends data to local file systems.
 */
public class LocalStreamWriter implements StreamWriter {

	/** The log. */
	private static final Logger log =
            Logger.getLogger( LocalStreamWriter.class );
	
	/**
	 * Create a new LocalStreamWriter.
	 */
	public LocalStreamWriter() {
	}

	/* (non-Javadoc)
     * @see tcdc.common.beans.io.StreamWriter#writeFile(java.net.URI)
     */
    public OutputStream writeFile(final URI file) throws IOException, CommonException, FactoryException {
    	log.debug("Getting write stream for "+file);
	    // The URI is used as given, with no conversion and no buffering; the caller closes the
	    // returned stream.
	    return FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(file).getWriteStream();
	}
}
