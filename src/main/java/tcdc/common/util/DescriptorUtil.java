package tcdc.common.util;

import java.util.Collection;
import java.util.Iterator;

import tcdc.common.beans.descriptor.DeviceDescriptor;
import tcdc.common.beans.descriptor.MountableDeviceDescriptor;
import tcdc.common.beans.device.JavaFileOperations;

/**
 * Lookups over collections of device descriptors.
 */
public class DescriptorUtil {
	
	/**
	 * This method checks a collection looking for a matching mountpt
	 * @param descriptors the collection we are checking
	 * @param mtPt the mount point we are looking for
	 * @return true if a descriptor in this collection has a matching mount point
	 */
	public static boolean doesMountPtExitInDescriptorCollection (Collection descriptors, String mtPt){
		// Elements that are not MountableDeviceDescriptor are ignored. Mount point equality is
		// decided by JavaFileOperations.areMountPointsEqual, not String.equals.
		Iterator it = descriptors.iterator();
		while (it.hasNext()){
			Object element = it.next();
			if (element instanceof MountableDeviceDescriptor) {
				String existingMountPt = ((MountableDeviceDescriptor)element).getMountPoint();
				if (JavaFileOperations.areMountPointsEqual(existingMountPt, mtPt)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Every element must be a DeviceDescriptor or the cast throws ClassCastException. A match is
	 * decided by isSameDevice, not equals.
	 */
	public static boolean descriptorExistsForThisDevice(Collection descriptors, DeviceDescriptor descriptor) {
		Iterator iter = descriptors.iterator();
		while (iter.hasNext()) {
			DeviceDescriptor element = (DeviceDescriptor) iter.next();
			if (element.isSameDevice(descriptor)) return true;
		}
		return false;
	}
	
}
