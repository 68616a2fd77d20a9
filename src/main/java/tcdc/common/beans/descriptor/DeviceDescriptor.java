package tcdc.common.beans.descriptor;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 *
 * Represents a device that will be synced.
 */
public interface DeviceDescriptor extends Cloneable, Serializable {
    /**
     * The logical name of the device
     * @return the name of the device
     */
    public String getName();

    /**
     * Set the name for the device.
     * @param name  the new name
     */
    public void setName(String name);

    /**
     * Method clone.
     * @return Object
     */
    public Object clone() throws CloneNotSupportedException;

    /**
     * Returns whether both descriptors point to the same device
     * @param descriptor
     * @return
     */
    public boolean isSameDevice(DeviceDescriptor descriptor);

    /**
     * Performs a test to see that the device can be connected to
     * @throws TestException
     */
    public void test() throws TestException;

    /**
     * Get a URI for the device
     *
     * @return
     */
    public URI toURI() throws MalformedURLException, URISyntaxException;
}
