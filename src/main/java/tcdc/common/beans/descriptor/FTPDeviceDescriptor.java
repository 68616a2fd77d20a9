/*
 * Declares the settings an FTP target carries on top of the device contract: host, port,
 * credentials, passive mode, explicit link parsing and a timeout.
 */
package tcdc.common.beans.descriptor;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Describes a target that is an ftp device
 */
public interface FTPDeviceDescriptor extends DeviceDescriptor {
    /**
     * Username value for anonymous login; the interface itself never applies it.
     */
    String USERNAME_ANONYMOUS = "anonymous";

    String getHostName();

    void setHostName(String newHostName);

    int getPort();

    void setPort(int port);

    String getUsername();

    void setUsername(String newUsername);

    String getPassword();

    void setPassword(String newPassword);

    void setPassive(boolean newPassive);

    boolean isPassive();

    void setPerformExplicitLinkParsing(boolean newPerformExplicitLinkParsing);

    boolean getPerformExplicitLinkParsing();

    URI toURI() throws MalformedURLException, URISyntaxException;

    int getTimeout();

    void setTimeout(int defaultFTPTimeout);
}
