/*
 * Turns a URI into a buffered input stream: URIUtils.convertFromHTTPToFile maps the URI, the
 * device factory from FactoryFactory resolves the result to a file or directory, and that entry's
 * read stream is returned.
 */
package tcdc.common.beans.io;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.log4j.Logger;

import tcdc.common.exception.CommonException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.util.URIUtils;

/**
 * A StreamReader which reads local URI's.
 */
public class LocalStreamReader implements StreamReader {
    
	/** The log. */
	private static final Logger log =
            Logger.getLogger( LocalStreamReader.class );
	
	/**
	 * Create a new LocalStreamReader.
	 */
	public LocalStreamReader() {
	}

	/* (non-Javadoc)
     * @see tcdc.common.beans.io.StreamReader#readFile(java.net.URI)
     */
    public InputStream readFile(final URI file) throws FactoryException, FindException, CommonException {
    	// The converted uri, not the argument, is what gets resolved; the debug message below
    	// still shows the caller's original URI.
    	final URI uri = URIUtils.convertFromHTTPToFile(file);
    	
    	if (log.isDebugEnabled()) {
    		log.debug("Getting local read stream for "+file);
    	}
        final InputStream readStream = FactoryFactory.getDeviceFactory().getFileOrDirectoryFor(uri).getReadStream();
        // A stream that is already a BufferedInputStream is returned as it is, so it is never
        // wrapped twice.
        if (readStream instanceof BufferedInputStream) {
        	return readStream;
        } else {
        	return new BufferedInputStream(readStream);
        }
	}
}
