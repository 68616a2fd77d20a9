package tcdc.common.beans.device;

import org.apache.log4j.Logger;

import tcdc.common.exception.CommonException;

public class NativeDeviceOperationsImpl extends JavaDeviceOperationImpl {
    public NativeDeviceOperationsImpl(String mountPoint) {
        super(mountPoint);
    }

    public final static int DEVICE_UNKNOWN = 0;

    public final static int DEVICE_FIXED = 1;

    public final static int DEVICE_CDROM = 2;

    public final static int DEVICE_NETWORK = 3;

    /**
     * Returns the DEVICE_UNKNOWN, DEVICE_FIXED, DEVICE_CDROM or DEVICE_NETWORK
     * value of mountPoint
     * 
     * @param mountPoint
     * @return
     */
    public static native int getDeviceType(String mountPoint);

    public boolean isMounted() throws CommonException {
        boolean mounted = isMounted(getMountPoint());
        if (log.isDebugEnabled()) {
            log.debug("Native isMounted() returns " + mounted + " for path '"
                            + getMountPoint() + "'");
        }
        return mounted;
    }

    public native boolean isMounted(String mountPoint) throws CommonException;

    /**
     * return the total capacity of the device rooted at mountPoint.
     * 
     * @return
     */
    public long getCapacity() throws CommonException {
        // An unmounted device reports 0, the same as a device with no capacity.
        if (!isMounted()) {
            return 0;
        }
        // Bytes are blocks times block size, e.g. 1000 blocks × 4096 = 4,096,000.
        long capacity = getCapacityInBlocks(getMountPoint())
                        * getBlockSize(getMountPoint());
        if (log.isDebugEnabled()) {
            log.debug("Native getCapacity() returns " + capacity
                            + " for path '" + getMountPoint() + "'");
        }
        return capacity;
    }

    public long getFreeSpace() throws CommonException {
        // No mount check here, so the native calls run even when nothing is mounted.
        long space = getFreeSpaceInBlocks(getMountPoint())
                        * getBlockSize(getMountPoint());
        if (log.isDebugEnabled()) {
            log.debug("Native getFreeSpace() returns " + space
                            + " for path '" + getMountPoint() + "'");
        }
        return space;
    }

    /**
     * Determine available space at the given mountPoint
     * 
     * @param mountPoint
     * @return
     */
    private native long getFreeSpaceInBlocks(String mountPoint)
                    throws CommonException;

    /**
     * Determine the capacity of the device containing mountPoint
     * 
     * @param mountPoint
     * @return
     */
    private native long getCapacityInBlocks(String mountPoint)
                    throws CommonException;

    /**
     * Determine the block size of the data containing mountPoint
     * 
     * @param mountPoint
     * @return
     */
    private native long getBlockSize(String mountPoint) throws CommonException;

    /**
     * Logger for this class
     */
    private static final Logger log = Logger.getLogger(NativeDeviceOperationsImpl.class);

    private static final long serialVersionUID = 1L;

}
