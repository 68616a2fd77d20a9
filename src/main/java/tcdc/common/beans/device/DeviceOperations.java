/*
 * Mount and unmount control plus mounted-state, capacity and free-space queries for a device, each
 * of which may fail with CommonException.
 */
package tcdc.common.beans.device;

import java.io.Serializable;

import tcdc.common.exception.CommonException;

public interface DeviceOperations extends Serializable {

	void unmount() throws CommonException;

	void mount() throws CommonException;

	boolean isMounted() throws CommonException;

	long getCapacity() throws CommonException;

	long getFreeSpace() throws CommonException;
}
