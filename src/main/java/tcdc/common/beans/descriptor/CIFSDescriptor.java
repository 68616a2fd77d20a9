package tcdc.common.beans.descriptor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import tcdc.common.util.ClonerImpl;
import tcdc.common.util.StringUtilities;
import tcdc.common.util.URIUtils;

public class CIFSDescriptor implements DeviceDescriptor {
    private static final long serialVersionUID = 1L;

    private String name = "Windows Network Share";
    private String username;
    private String password;
    private String domain;
    private String server;
    private String share;

    /**
     * Constuct a CIFSDescriptor.
     */
    public CIFSDescriptor() {
        // Both calls change jcifs settings for the whole JVM, not just this descriptor, and they
        // repeat on every construction; registering the handler lets java.net.URL accept smb URLs.
        Config.setProperty("jcifs.smb.client.attrExpirationPeriod", "500"); //$NON-NLS-1$ //$NON-NLS-2$
        Config.registerSmbURLHandler();
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            // Deep clone through ClonerImpl; an IOException from it becomes an unchecked
            // exception.
            return new ClonerImpl().deepClone(this);
        } catch (IOException e) {
            throw new RuntimeException("Cannot clone descriptor", e);
        }
    }

    /**
     * @see tcdc.common.beans.descriptor.DeviceDescriptor#isSameDevice(tcdc.common.beans.descriptor.DeviceDescriptor)
     */
    public boolean isSameDevice(DeviceDescriptor descriptor) {
        if (descriptor == null) {
            return false;
        }
        if (this == descriptor) {
            return true;
        }
        if (descriptor instanceof CIFSDescriptor) {
            CIFSDescriptor other = (CIFSDescriptor) descriptor;
            // Null-safe comparison: two null servers count as equal, as do two null shares; name
            // and credentials are ignored.
            boolean sameServer = other.getServer() != null ? other.getServer().equals(server) : (server == null);
            boolean sameShare = other.getShare() != null ? other.getShare().equals(share) : (share == null);

            return (sameServer && sameShare);
        }
        return false;
    }

    public void test() throws TestException {
        try {
            // A missing server or share fails here, before any network access.
            checkForServerAndShare();
            String path = getServerAndShare();
            SmbFile file = createSmbFile(path);
	        if (!file.exists()) {
		        throw new TestException("Unable to verify connection to " + path);
	        }
            try {
                // A root that exists but cannot be listed still fails the test, with its own
                // message.
                file.list();
            } catch (Throwable t) {
	            throw new TestException("Able to connect, but unable to get listing from server", t);
            }
        } catch (Exception e) {
            // Other failures, such as a missing server or share, surface here as a TestException
            // carrying the cause.
            throw new TestException("Unable to verify CIFS connection", e);
        }
    }

    public URI toURI() throws MalformedURLException, URISyntaxException {
        return URIUtils.toURI(getRootSmbFile());
    }

    /**
     * @return Returns the domain.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain The domain to set.
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password The password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return Returns the username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username The username to set.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * For example, /docs/reports becomes docs/reports/, and a path already ending in a slash keeps
     * it.
     */
    private String ensureRepresentsDir(String path) {
        path = stripLeadingSlash(path);
        //make sure we have a trailing slash
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;

    }

    private String stripLeadingSlash(String path) {
        // Only one leading slash is removed, so //a becomes /a.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    public SmbFile join(SmbFile root, String path) {
        try {
            path = ensureRepresentsDir(path);

            // The path, now relative and slash-terminated, is resolved against the canonical path
            // of root.
            return createSmbFile(root, path);
        } catch (Exception ex) {
            // Any failure, including a malformed URL, is rethrown unchecked with both parts in the
            // message.
            throw new RuntimeException("Unable to join " + root + " and " + path, ex);
        }
    }

    /**
     * @param path in the form /path/to/a/directory/
     * @return an SmbFile representation
     * @throws MalformedURLException
     */
    public SmbFile createSmbFile(String path) throws MalformedURLException {
        String smbPath = URIUtils.getSmbURIString(path);
        return new SmbFile(smbPath, getAuth());
    }

    private NtlmPasswordAuthentication getAuth() {
        return new NtlmPasswordAuthentication(getDomain(),
                    getUsername(),
                    getPassword());
    }

    public SmbFile createSmbFile(SmbFile context, String path) throws MalformedURLException {
        String strippedPath = stripLeadingSlash(path);
        String smbPath = URIUtils.getSmbURIString(strippedPath);
        // The context's canonical path is the parent, and the child loses its leading slash so it
        // resolves beneath that parent.
        return new SmbFile(context.getCanonicalPath(), smbPath, getAuth());
    }

    public SmbFile createSmbFile(String parent, String path) throws MalformedURLException {
        return new SmbFile(parent, URIUtils.getSmbURIString(stripLeadingSlash(path)), getAuth());
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals a CIFSDescriptor and
        // symmetry holds.
        if (o.getClass() != getClass()) {
            return false;
        }
        CIFSDescriptor castedObj = (CIFSDescriptor) o;
        return (
                (name == null ? castedObj.name == null : name.equals(castedObj.name))
                && (username == null ? castedObj.username == null : username.equals(castedObj.username))
                && (password == null ? castedObj.password == null : password.equals(castedObj.password))
                && (domain == null ? castedObj.domain == null : domain.equals(castedObj.domain))
                && (server == null ? castedObj.server == null : server.equals(castedObj.server))
                && (share == null ? castedObj.share == null : share.equals(castedObj.share)));
    }

    public int hashCode() {
        int hashCode = 1;
        // A fixed seed step comes before the fields; the hash covers the same six fields as
        // equals, so equal descriptors hash alike.
        hashCode = 31 * hashCode + 1;
        hashCode = 31 * hashCode + (name == null ? 0 : name.hashCode());
        hashCode = 31 * hashCode + (username == null ? 0 : username.hashCode());
        hashCode = 31 * hashCode + (password == null ? 0 : password.hashCode());
        hashCode = 31 * hashCode + (domain == null ? 0 : domain.hashCode());
        hashCode = 31 * hashCode + (server == null ? 0 : server.hashCode());
        hashCode = 31 * hashCode + (share == null ? 0 : share.hashCode());
        return hashCode;
    }

    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("[CIFSDescriptor:");
        buffer.append(" name: ").append(name);
        buffer.append(" username: ").append(username);
        // never expose the password in string form
        buffer.append(" password: ").append(password == null ? null : "****");
        buffer.append(" domain: ").append(domain);
        buffer.append(" server: ").append(server);
        buffer.append(" share: ").append(share);
        buffer.append("]");
        return buffer.toString();
    }

    public SmbFile getRootSmbFile() {
        try {
            checkForServerAndShare();
            return createSmbFile(getServerAndShare());
        } catch (Exception ex) {
            throw new RuntimeException("Unable to get the root SMB file", ex);
        }
    }

    private void checkForServerAndShare() {
        // The server is checked first, so when both are empty only the server message appears.
        if (StringUtilities.stringEmpty(getServer())) {
            throw new RuntimeException("Server name must be specified");
        } else if (StringUtilities.stringEmpty(getShare())) {
            throw new RuntimeException("Share name must be specified");
        }
    }

    private String getServerAndShare() {
        return "smb://"
                + getServer()
                + "/"
                + getShare()
                + "/";
    }

    /**
     * Creates a new URI, using the descriptor as the root
     * and the given string as a relative likn
     *
     * @param destination
     * @return
     */
    public URI createURI(String destination) throws MalformedURLException, URISyntaxException {
        SmbFile fqn = this.createSmbFile(getRootSmbFile(),
                                         destination);
        return URIUtils.toURI(fqn);
    }
}
