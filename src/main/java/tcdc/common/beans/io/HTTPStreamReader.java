package tcdc.common.beans.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

import tcdc.common.exception.CommonException;
import tcdc.common.exception.FindException;
import tcdc.common.factory.FactoryException;

/**
 * A StreamReader which reads URI's stored on an HTTP server.
 */
public class HTTPStreamReader implements StreamReader {

	/** The log. */
	private final static Logger log =
	        Logger.getLogger( HTTPStreamReader.class );
	
	/** The server to connect to. */
	private final String server;
	/** The port to connect to. */
	private final int port;
	
	/**
	 * Create a new stream reader.
	 * @param server The server that is to be connected to.
	 * @param port The port that is to be connected to.
	 */
	public HTTPStreamReader(final String server, final int port) {
		this.server = server;
		this.port = port;
	}
	
	/* (non-Javadoc)
     * @see tcdc.common.beans.io.StreamReader#readFile(java.net.URI)
     */
    public InputStream readFile(final URI file) throws IOException, FactoryException, FindException, CommonException {
		// Only the path of the URI is used; its scheme, host, port and query are replaced by the
		// configured server and port.
		final URL url = new URL("http", server, port, encodePathFor(file));
		log.debug("Connecting to "+url.getHost());
		final URLConnection connection = url.openConnection();
		// Connection failures surface here as IOException. The caller owns the returned stream and
		// must close it.
		connection.connect();
		log.debug("Getting read stream for "+url);
		return connection.getInputStream();
	}
    
    /**
     * Encode the path for the URI.
     * @param file The URI to be encoded.
     * @return An encoded path for the URI.
     */
    String encodePathFor(final URI file) {
    	// The raw path keeps percent escapes as they are, so "/a%20b" is sent unchanged rather
    	// than decoded and re-encoded.
    	return file.getRawPath();
	}
}
