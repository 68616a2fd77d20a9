package tcdc.common.beans.device.request;

import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.local.RemovableDevice;
import tcdc.common.util.Resolver;

/**
 * Represents a long running request to either load new removable media into a device, or to take some action on it (eg perform mountings). Used to support, for
 * example, multi-tape backups.
 */
public abstract class AbstractRequest implements RemovableRequest {
    /** The serialVersionUID. */
    private static final long serialVersionUID = 1L;
    /** The log. */
    private static final Logger log =
            Logger.getLogger( AbstractRequest.class );

    /** If the request has been cancelled. */
    private boolean requestCancelled=false;
    /** If the request has been handled. */
    private boolean requestHandled=false;
    /** The description of the request, can also be updated while the request is being performed. */
    private String message;
    /** The timeout for the request. */
    private int timeout;
    /** The host that made this request. */
    private String host;
    /** The id for this request. */
    private long id;
    /** The mount point of device that triggered the request. */
    String deviceMountPoint;
    /** Whether mounting should be performed. */
    private boolean performMounting;

    /**
     * Create a new request for a device.
     * @param timeout The timeout for the request.
     * @param forDevice The device that is requesting.
     */
    public AbstractRequest(final int timeout, final RemovableDevice forDevice) {
        // Both device settings are read once here, so later changes to the device descriptor are
        // not seen by this request.
        performMounting = forDevice.getMountableDeviceDescriptor().getPerformMounting();
        deviceMountPoint = forDevice.getMountableDeviceDescriptor().getMountPoint();

        // Math.random() is in [0, 1), so the id is a non-negative long below Long.MAX_VALUE; for
        // example 0.5 gives about 4.6e18.
        id = (long)(Math.random() * Long.MAX_VALUE);

        this.timeout = timeout;
        // A failed lookup does not stop the request from being created; the host falls back to
        // placeholder text.
        try {
            host = Resolver.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            log.warn("Unable to resolve localhost", uhe);
            host = "<uknown>";
        }
    }

    /**
     * Get the mountpoint of the device.
     * @return The mount point of the device.
     */
    public String getDeviceMountPoint() {
        return deviceMountPoint;
    }

    /**
     * Should mounting be performed by the client.
     * @return True if mounting should be performed by the client.
     */
    public boolean isPerformMounting() {
        return performMounting;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.device.request.RemovableRequest#getHostMakingRequest()
     */
    public String getHostMakingRequest() {
        return host;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.device.request.RemovableRequest#getTimeout()
     */
    public long getTimeout() {
        // The int timeout is widened to long; the interface gives it in milliseconds.
        return timeout;
    }

    /**
     * Test if this request has been handled.
     * @return True if the request has been handled.
     */
    public boolean getRequestHandled() {
        return requestHandled;
    }

    /**
     * Set if the request has been handled.
     * @param newValue True if the request has been handled.
     */
    public void setRequestHandled(final boolean newValue) {
        this.requestHandled = newValue;
    }

    /**
     * Get the description of the request. This should state what should be happening.
     * @return The description of this request.
     */
    public String getMessage() {
        // The subclass description always comes first, with any progress message on a new line
        // below; a null message gives the description alone.
        return message != null ? getRequestDescription()+"\n"+message : getRequestDescription();
    }

    /**
     * Set the description of what is happening with this request. This should note what has been done.
     * @param newMessage What has happened with this request.
     */
    public void setMessage(final String newMessage) {
        message = newMessage;
    }

    /**
     * Get the description of the request.
     * @return The description of the request.
     */
    protected abstract String getRequestDescription();

    /**
     * Test if this request has been cancelled.
     * @return True if the request has been cancelled.
     */
    public boolean getRequestCancelled() {
        return requestCancelled;
    }

    /**
     * Set if the request has been cancelled.
     * @param newValue True if the request has been cancelled.
     */
    public void setRequestCancelled(final boolean newValue) {
        this.requestCancelled = newValue;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.device.request.RemovableRequest#getId()
     */
    public long getId() {
        return id;
    }

    /**
     * Set the id of this request.
     * @param id The id for this request.
     */
    void setId(final long id) {
        // Only classes in this package can replace the random id; equals and hashCode change with
        // it.
        this.id = id;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractRequest)) {
            return false;
        }

        final AbstractRequest abstractRequest = (AbstractRequest) o;

        // Equality uses only id and host, so a request stays equal to itself as its flags, message
        // and timeout change.
        if (id != abstractRequest.id) {
            return false;
        }
        if (host != null ? !host.equals(abstractRequest.host) : abstractRequest.host != null) {
            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        int result;
        result = (host != null ? host.hashCode() : 0);
        // Uses the same fields as equals; the 64-bit id is folded into 32 bits by XORing its upper
        // and lower halves.
        result = 29 * result + (int) (id ^ (id >>> 32));
        return result;
    }

}
