package tcdc.common.factory;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import tcdc.common.util.Resolver;

/**
 * Singleton that builds java.net.URI values. Every overload passes its path through
 * ensurePathIsCorrectForURLConstruction except the five-argument one that takes a username.
 */
public class URIFactory {

    /**
     * Filled on first use by getLocalhost and reused after that. It stays null if the lookup
     * fails, so the next call tries again.
     */
    private InetAddress localhost;

    private static URIFactory factory;

    /**
     * Constructor.
     *
     */
    private URIFactory() {

    }

    /**
     * Get the factory.
     *
     * @return the factory
     */
    public static synchronized URIFactory getFactory() {

        // The method is synchronized, so callers racing on the first call still share one
        // instance.
        if (factory == null) {
            factory = new URIFactory();
        }

        return factory;
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param host the host on which the path will be created
     * @return the URI
     * @throws MalformedURLException if there is an error constructing the URI
     * @throws URISyntaxException if there is an error constructing the URI
     */
    public URI constructURIForPath(InetAddress host) throws MalformedURLException, URISyntaxException {

        // The root path "/" is unchanged by normalisation.
        return constructURIForPath(host, "/");
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param host the host name on which the path will be created
     * @param path the path
     *            
     * @return the URI
     * @throws MalformedURLException if there is an error constructing the URI
     * @throws URISyntaxException if there is an error constructing the URI
     */
    public URI constructURIForPath(String host, String path) throws MalformedURLException, URISyntaxException {

        // The URI constructor rejects a relative path when a host is given. Normalisation always
        // supplies the leading '/' that avoids this.
        return new URI("file", host, ensurePathIsCorrectForURLConstruction(path), null);
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param protocol the protocol
     * @param host the host name on which the path will be created
     * @param port the port number
     * @param path the path
     *            
     * @return the URI
     * @throws MalformedURLException if there is an error constructing the URI
     * @throws URISyntaxException if there is an error constructing the URI
     */
    public URI constructURIForPath(String protocol, String host, int port, String path) throws MalformedURLException,
            URISyntaxException {

        // User info, query and fragment are left out. A port of -1 means the port is undefined in
        // java.net.URI.
        return new URI(protocol, null, host, port, ensurePathIsCorrectForURLConstruction(path), null, null);
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param protocol the protocol
     * @param host the host on which the path will be created
     * @param port the port number
     * @param path the path
     *            
     * @return the URI
     * @throws MalformedURLException if there is an error constructing the URI
     * @throws URISyntaxException if there is an error constructing the URI
     */
    public URI constructURIForPath(String protocol, InetAddress host, int port, String path)
            throws MalformedURLException, URISyntaxException {

        // The host text comes from Resolver instead of getHostName(), unlike the "file" overloads.
        return new URI(protocol, null, Resolver.getCanonicalForAddress(host), port,
                ensurePathIsCorrectForURLConstruction(path), null, null);
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param host the host on which the path will be created
     * @param path the path
     *            
     * @return the URI
     * @throws MalformedURLException if there is an error constructing the URI
     * @throws URISyntaxException if there is an error constructing the URI
     */
    public URI constructURIForPath(InetAddress host, String path) throws MalformedURLException, URISyntaxException {

        // getHostName() may do a reverse lookup when the address was created without a name.
        return new URI("file", host.getHostName(), ensurePathIsCorrectForURLConstruction(path), null);
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param path the path
     *            
     * @return the URI
     * @throws MalformedURLException if there is an error constructing the URI
     * @throws URISyntaxException if there is an error constructing the URI
     */
    public URI constructURLForPathOnLocalhost(String path) throws MalformedURLException, URISyntaxException {

        return new URI("file", getLocalhost().getHostName(), ensurePathIsCorrectForURLConstruction(path), null);
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param path the path
     *            
     * @return the URI
     * @throws MalformedURLException if there is an error constructing the URI
     * @throws URISyntaxException if there is an error constructing the URI
     */
    public URI constructURIForPath(String path) throws MalformedURLException, URISyntaxException {

        return constructURLForPathOnLocalhost(path);
    }

    /**
     * Constructs a URI object for the path.
     *
     * @param protocol the protocol
     * @param username the username
     * @param hostName the host name
     * @param port the port
     * @param path the path
     *            
     * @return the URI
     * @throws URISyntaxException if there is an error creating the URI
     */
    public URI constructURIForPath(String protocol, String username, String hostName, int port, String path)
            throws URISyntaxException {

        // The path is used as given. With a host set it must start with '/', or the constructor
        // throws URISyntaxException.
        return new URI(protocol, username, hostName, port, path, null, null);
    }

    /**
     * Get localhost.
     *
     * @return the address of locahost
     */
    private InetAddress getLocalhost() {

        if (localhost == null) {
            try {
                localhost = InetAddress.getLocalHost();
            } catch (final UnknownHostException e) {
                // An unchecked exception, so the URI methods need not declare it.
                throw new RuntimeException("Unable to perform lookup for localhost - you're network is broken");
            }
        }

        return localhost;
    }

    /**
     * URL and URI's have a some 'interesting' demands on the way in which a
     * path is constructed. This methods ensure that these demands are met by
     * ensuring the following are true:
     *                <p>
     * Ensure that path separator characters are / and not \ <br>
     * ensure that path always starts with a /
     *
     * @param path the path to check
     *
     * @return the path in a format suitable for use with the URI constructors
     *         and methods
     */
    public static String ensurePathIsCorrectForURLConstruction(String path) {

        // only '/' is used as path divider
        path = path.replace('\\', '/');
        // collapse double '/'
        path = path.replaceAll("//", "/");

        // Example: "dir\\sub" becomes "dir/sub", then "/dir/sub". "a//b" becomes "/a/b". A null
        // path throws NullPointerException.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        return path;
    }

}
