package tcdc.common.beans.descriptor;

/**
 * A SCSI device found by a bus scan: its target, such as "0,1,0", and the description given of it.
 */
public class SCSITarget {
    private final String device;
    private final String description;

    public SCSITarget(String device, String description) {
        this.device = device;
        this.description = description;
    }

    public String getDevice() {
        return device;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return device + " " + description;
    }
}
