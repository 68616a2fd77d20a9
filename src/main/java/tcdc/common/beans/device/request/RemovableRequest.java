package tcdc.common.beans.device.request;

import java.io.Serializable;

/**
 * Represents a long running request to either load new removable media into a device, or to take some action on it (eg perform mountings). Used to support, for
 * example, multi-tape backups.
 */
public interface RemovableRequest extends Serializable {

    /**
     * get the id for this request.
     * @return the id for this request.
     */
    long getId();

    /**
     * Should mounting be performed by the client.
     * @return True if mounting should be performed by the client.
     */
    boolean isPerformMounting();

	/**
	 * Has this request been handled.
	 * @return True if request has been handled.
	 */
	boolean getRequestHandled();
	/**
	 * Set this request as handled.
	 * @param newValue True if request has been handled.
	 */
	void setRequestHandled(boolean newValue);

	/**
	 * Has this request been cancelled.
	 * @return True if this request has been cancelled.
	 */
	boolean getRequestCancelled();
	/**
	 * Set the cancellation state for this request.
	 * @param newValue True if this request has been cancelled.
	 */
	void setRequestCancelled(boolean newValue);

    /**
     * Get the description of the request. This should state what should be happening.
     * @return The description of this request.
     */
    String getMessage();
    /**
     * Set the description of what is happening with this request. This should note what has been done.
     * @param newMessage What has happened with this request.
     */
    void setMessage(String newMessage);

	/**
	 * Get the timeout for this request. This is how long the request should wait for
	 * the handler to return.
	 * @return The timeout of this request in milliseconds.
	 */
	long getTimeout();

    /**
     * Get the host that made this request.
     * @return The host that made this request.
     */
    String getHostMakingRequest();

    /**
     * Get the mountpoint of the device.
     * @return The mount point of the device.
     */
    String getDeviceMountPoint();
}
