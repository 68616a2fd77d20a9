package tcdc.common.beans.device.request;

import tcdc.common.exception.RequestException;

/**
 * Handler for requests that are created by a removable device.
 */
public interface RemovableRequestHandler {

	/**
	 * Handle a request from a removable device. Returns when the request has been handled, throws a RequestException
	 * if the request is unable to handle the device.
	 * @param request The request that is being handled.
	 * @throws RequestException Thrown when the request is unable to be handled. 
	 */
	void handleRequest(RemovableRequest request) throws RequestException;
}
