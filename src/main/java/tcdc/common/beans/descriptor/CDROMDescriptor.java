package tcdc.common.beans.descriptor;

import java.util.List;

/**
 * The interface for the CDROMDescriptor
 * This is a bean
 */
public interface CDROMDescriptor extends RemovableDeviceDescriptor {
    /**
     * Interface fields are implicitly static and final, but the array contents can still be
     * changed. Values are in MB; the first entry is the default media size.
     */
    int[] mediaSizes = {650, 700, 750, 800, 850, 900};
    /**
     * The first entry is the default write speed given by the implementation's constructor.
     */
    int[] driveSpeeds = {4, 6, 8, 10, 12, 14, 18, 20, 22, 24, 28, 30, 32, 34, 38,
                                40, 48, 50, 52, 54};

    public int getWriteSpeed();

    public void setWriteSpeed(int speed);

    public String getMkisofsCommand();

    public void setMkisofsCommand(String command);

    public String getCdrecordCommand();

    public void setCdrecordCommand(String command);

    /**
     * The implementation stores whole MB, so capacities are multiples of 1,048,576 bytes.
     */
    public long getCapacityInBytes();

    public void setCapacityInBytes(long capacity);

    public String getSCSITarget();

    /**
     * Sets the SCSI target.
     * This will be used when burning media to the device.
     *
     * @param target  the target
     */
    public void setSCSITarget(String target);

    /**
     * Returns whether the device is writable
     * @return  true if the media is writable
     */
    public boolean getIsWritable();

    /**
     * Sets whether or not the device is writable
     * @param writable if true then device is writbale
     */
    public void setIsWritable(boolean writable);

    /**
     * Detects the SCSI ports and targets on the device.
     * @return a list of SCSI devices
     */
    public List detectSCSITarget();

    public String getTransport();

    public void setTransport(String newTransport);
}
