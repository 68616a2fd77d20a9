/*
 * Holds the settings for a CD-ROM drive: write speed, media size kept in MB, burn command names,
 * SCSI target and transport. It adds these to equality, hashing and text output on top of the
 * removable-device base. The detection methods hand this descriptor to a CDRecord command. They
 * either scan the bus with the current settings or try each transport that cdrecord lists until
 * one finds a device.
 */
package tcdc.common.beans.descriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import tcdc.common.beans.CompareHelper;
import tcdc.common.beans.device.local.command.CDRecord;
import tcdc.common.beans.device.local.command.CDRecordInformationParser;
import tcdc.common.exception.CommandException;

/**
 * Describes a CD-ROM
 */
public class CDROMDescriptorImpl
	extends RemovableDeviceDescriptorImpl
	implements CDROMDescriptor {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(RemovableDeviceDescriptorImpl.class.getName());

    /**
     * Capacity in MB; the byte accessors multiply or divide by MB.
     */
    private long mediaSize;
    private int writeSpeed = 40;
    private String mkisofsCommand = "mkisofs";
    private String cdrecordCommand = "cdrecord";
    private String scsiTarget = "0,0,0";
    private String transport = "";

    private boolean isWritable = false;

    public CDROMDescriptorImpl() {
        // Replaces the field defaults with the first entries of the interface tables, so a new
        // descriptor has write speed 4 and media size 650.
        writeSpeed = driveSpeeds[0];
        mediaSize = mediaSizes[0];
    }

    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof CDROMDescriptor)) {
            return false;
        }
        CDROMDescriptor other = (CDROMDescriptor) object;

        boolean writeSpeedSame = this.writeSpeed == other.getWriteSpeed();
        // The other side is compared through its byte capacity divided back to MB, so any
        // implementation of the interface can match.
        boolean mediaSizeSame = this.mediaSize == other.getCapacityInBytes() / MB;
        boolean writableSame = this.isWritable == other.getIsWritable();
        boolean transportsSame = this.transport.equals(other.getTransport());
        boolean targetsSame = this.scsiTarget.equals(other.getSCSITarget());
        boolean mkisoSame = CompareHelper.safeEquals(this.mkisofsCommand, other.getMkisofsCommand());
        boolean cdRecordSame = CompareHelper.safeEquals(this.cdrecordCommand, other.getCdrecordCommand());

        return (super.equals(other) && writeSpeedSame && mediaSizeSame && writableSame && transportsSame && targetsSame
                        && mkisoSame && cdRecordSame);
    }

    public int hashCode() {
        int result;
        result = super.hashCode();
        result = 29 * result + writeSpeed;
        result = 29 * result + (mkisofsCommand != null ? mkisofsCommand.hashCode() : 0);
        result = 29 * result + (cdrecordCommand != null ? cdrecordCommand.hashCode() : 0);
        result = 29 * result + (transport != null ? transport.hashCode() : 0);
        result = 29 * result + (scsiTarget != null ? scsiTarget.hashCode() : 0);
        result = 29 * result + (isWritable ? 1 : 0);
        result = 29 * result + (int) mediaSize;
        return result;
    }

    public int getWriteSpeed() {
        return this.writeSpeed;
    }

    public void setWriteSpeed(int speed) {
        writeSpeed = speed;
    }

    public String getMkisofsCommand() {
        return this.mkisofsCommand;
    }

    public void setMkisofsCommand(String command) {
        mkisofsCommand = command;
    }

    public String getCdrecordCommand() {
        return this.cdrecordCommand;
    }

    public void setCdrecordCommand(String command) {
        cdrecordCommand = command;
    }

    public long getCapacityInBytes() {
        return mediaSize * MB;
    }

    public void setCapacityInBytes(long capacity) {
        // Integer division drops any part below one MB, so getCapacityInBytes can return less than
        // was passed here.
        this.mediaSize = capacity / MB;
    }

    public long getCapacityInMB() {
        return this.mediaSize;
    }

    public void setCapacityInMB(long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public String getSCSITarget() {
        return scsiTarget;
    }

    public void setSCSITarget(String newTarget) {
        scsiTarget = newTarget;
    }

    public String toString() {
        return super.toString() + ", writeSpeed="
                + writeSpeed + ", mkisofs=" + mkisofsCommand + ", cdrecord="
                + cdrecordCommand + ", mediaSize=" + mediaSize + ", transport=" + transport;
    }

    public boolean getIsWritable() {
        return isWritable;
    }

    public void setIsWritable(boolean isWritable) {
        this.isWritable = isWritable;
    }

    public List detectSCSITarget() {
        CDRecord cdCommand = null;
        try {
            // A CommandException while building the command gives an empty list; failures during
            // the scan itself are rethrown unchecked.
            cdCommand = new CDRecord(this);
        } catch (CommandException ce) {
            // without a usable cdrecord command no devices can be found
            return new ArrayList<>();
        }
        try {
            return cdCommand.scanBus();
        } catch (Exception e) {
            throw new RuntimeException("Unable to detect the SCSI devices", e);
        }
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getFirstWorkingTransport() throws CommandException, IOException {
        CDRecord cdRecord = new CDRecord(this);
        String deviceHelp = cdRecord.deviceHelp();
        CDRecordInformationParser parser = new CDRecordInformationParser();
        // The transports come from parsing cdrecord's device help text; if none are found, the
        // result is null.
        String[] transports = parser.parseTransports(deviceHelp);
        if (transports == null || transports.length == 0) {
            return null;
        }
        for (int index = 0; index < transports.length; index++) {
            String currentTransport = transports[index];
            log.debug("GFWT: Setting transport to " + currentTransport);
            // Only the command's transport changes; this descriptor's own transport field is left
            // as it was.
            cdRecord.setTransport(currentTransport);
            try {
                List devices = cdRecord.scanBus();
                // The first transport, in parsed order, whose bus scan lists at least one device
                // is returned.
                if (devices.size() > 0) {
                    return currentTransport;
                }
            } catch (CommandException ex) {
                log.warn("Transport " + currentTransport + " doesn't work for device "
                            + this.getName() + " at " + this.getMountPoint());
            }
        }
        // Reached when every parsed transport failed or found no device.
        return null;
    }
}
