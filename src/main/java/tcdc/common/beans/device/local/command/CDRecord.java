/*
 * Drives the external disc-recording command named by a CDROMDescriptor: it probes the loaded
 * disc, blanks rewritable media, burns an image file and lists drives. Each public query reruns
 * the -atip and -toc probes through getMediaInformation and reads the output captured by the
 * inherited runCmd, so every answer costs two process runs. Commands that address a drive build
 * their target with getDevice, which joins the transport (an explicit override or the
 * descriptor's) with the descriptor's SCSI target. Scanbus output is handed to
 * CDRecordInformationParser.
 */
package tcdc.common.beans.device.local.command;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.exception.CDWriterException;
import tcdc.common.exception.CommandException;
import tcdc.common.process.CommandWrapper;

public class CDRecord extends CommandWrapper {
    /**
     * Values for blank(); each is appended after "-blank=", so BLANK_FAST gives "-blank=fast".
     */
    public final static String BLANK_ALL = "all";

    public final static String BLANK_SESSION = "session";

    public final static String BLANK_FAST = "fast";

    private boolean isErasable;
    private boolean mediaLoaded;
    private boolean empty;
    private CDROMDescriptor cdDescriptor;
    private CDRecordInformationParser cdInfoParser = new CDRecordInformationParser();
    private String transport;
    
    /**
     * Leaves cdDescriptor null, so getDevice, getSpeed, and getTransport without an explicit
     * transport cannot run on an instance made this way.
     */
    CDRecord() {

    }
    
    public CDRecord(CDROMDescriptor descriptor) throws CommandException  {
        super(descriptor.getCdrecordCommand());
        cdDescriptor = descriptor;
    }

    /**
     * Runs cdrecord twice, -atip then -toc, and refreshes the cached flags. mediaLoaded is true
     * only when -atip exits with 0, and the media is erasable only when that -atip output says
     * "Is erasable". Empty is decided from the -toc output.
     */
    void getMediaInformation() throws CommandException {
        // isErasable and empty are reset first, so when -atip reports no media, erasable stays
        // false and only the -toc check can change empty.
        isErasable = false;
        empty = true;
        mediaLoaded = runAtipCommand();
        
        if (mediaLoaded) {
            isErasable = util.match("/Is erasable/", getStdOutAndStdErr());
        }
        
        runTOCCommand();
    
        // A line such as "first: 1 last 3" anywhere in the combined output counts as a table of
        // contents and marks the disc non-empty; without one the disc is empty.
        empty = !util.match("/first: \\d+ last \\d+/", getStdOutAndStdErr());
        
    }
    
    /**
     * Stdout, then stderr after a CRLF when stderr was captured, so the pattern checks see both
     * streams.
     */
    private String getStdOutAndStdErr() {
        String output = stdOutText.toString();
        
        if (stdErrText != null) {
            output += "\r\n" + stdErrText.toString();
        }
        return output;
    }
    
    void runTOCCommand() throws CommandException {
        runCmd(new String[] {"-toc", getDevice()});
    }

    boolean runAtipCommand() throws CommandException  {
        return runCmd(new String[] {"-atip", getDevice()}) == 0;
    }    
    
    /**
     * Transport "ATAPI" gives "-dev=ATAPI:"; a null or empty transport gives just "-dev=".
     */
    private String getDevPart() {
        String transport = getTransport();
        
        if (transport != null && transport.length() > 0) {
            return "-dev=" + transport + ":";
        }
        
        return "-dev=";
    }
    
    /**
     * For example, transport "ATAPI" and a target whose text is "0,1,0" give "-dev=ATAPI:0,1,0".
     */
    protected String getDevice() {
        return getDevPart() + cdDescriptor.getSCSITarget();
    }
    
    private String getDriverOptions() {
        return "driveropts=burnfree";
    }

    /**
     * A write speed of 0 yields an empty string instead of a -speed option.
     */
    protected String getSpeed() {
        if (cdDescriptor.getWriteSpeed() != 0) {
            return "-speed=" + cdDescriptor.getWriteSpeed();
        }
        
        return "";
    }    

    public boolean isErasable() throws CommandException {
        getMediaInformation();
        
        return isErasable;
    }

    public boolean isMediaLoaded() throws CommandException {
        getMediaInformation();
        return mediaLoaded;
    }

    /**
     * Four probe runs precede blanking, because isEmpty and isErasable each call
     * getMediaInformation. An empty disc returns without blanking, and a non-erasable one throws.
     * Any CommandException is rewrapped, keeping only its message.
     */
    public void blank(String blankType) throws CDWriterException {
        try {
            if (isEmpty()) {
                return;
            }
            
            if (!isErasable()) {
                throw new CDWriterException(MessageFormat.format("Unable to blank CD, the loaded media is not erasable", new Object[] {  }));
            }
            
            StringBuffer blankArg = new StringBuffer("-blank="); 
            blankArg.append(blankType);
            
            int result = runBlankingCommand(blankArg.toString());
            if (result != 0) {
                throw new CDWriterException(MessageFormat.format("blanking returned error {0} (stderr:{1})", new Object[] { new Integer(result), (stdErrText != null ? stdErrText.toString() : "") }));
            }
        } catch (CommandException ce) {
            throw new CDWriterException(MessageFormat.format("Unable to blank CD, received exception {0}", new Object[] { ce.getMessage() }));
        }
    }

    int runBlankingCommand(String blankArg) throws CommandException  {
        return runCmd(new String[] { "-gracetime=2", blankArg, getDevice(), getDriverOptions() });
    }

    /**
     * The image path is the last argument. A non-zero result becomes a CDWriterException carrying
     * the code and stderr, and a CommandException becomes one carrying its message.
     */
    public void writeImage(String pathToImage) throws CDWriterException {
        try {
            int result = runCmd(new String[] {  
                getDevice(), 
                getSpeed(), 
                getDriverOptions(),
                "-gracetime=2",
                "-pad",
                pathToImage
            }); 
            
            if (result != 0) {
                throw new CDWriterException(MessageFormat.format("writting returned error {0} (stderr:{1})", new Object[] { new Integer(result), (stdErrText != null ? stdErrText.toString() : "") }));
            }
        } catch (CommandException ce) {
            throw new CDWriterException(MessageFormat.format("Unable to write CD, received exception {0}", new Object[] { ce.getMessage() }));
        }
    }

    public boolean isEmpty() throws CommandException {
        getMediaInformation();
        
        return empty;
    }

    /**
     * With a transport set, the device argument carries only the transport, for example
     * "-dev=ATAPI:", with no target. A zero result has its combined output parsed into SCSITarget
     * entries; any other result throws with both streams in the message.
     */
    public List scanBus() throws CommandException, IOException {
        int result = -1;
        
        if (getTransport() != null && getTransport().length() != 0) {
            result = runCmd(new String[] { getDevPart(), "-scanbus"});
        } else {
            result = runCmd(new String[] { "-scanbus" });            
        }
    
        if (result == 0) {
            return cdInfoParser.parseScanbusOutput(getStdOutAndStdErr());
        } 
        
        throw new CommandException("cdrecord exited with return code "+ result + ". (Std Error contained: " + stdErrText.toString() + "), (Std Out: " + stdOutText.toString() + ")");
    }
    
    /**
     * Returns the combined output of "-dev=help" unparsed.
     */
    public String deviceHelp() throws CommandException {
        int result = runCmd(new String[] { "-dev=help" });
        
        if (result == 0) {
            return getStdOutAndStdErr();
        } 
        
        throw new CommandException("Unable to execute the command cdrecord -dev=help, stderr: " + stdErrText.toString());
    }

    /**
     * An explicit setTransport value wins, including an empty string, which getDevPart then treats
     * as no transport; while it is null, the descriptor is asked on every call.
     */
    public String getTransport() {
        if (transport == null) {
            return cdDescriptor.getTransport();    
        }
        
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }
   
}
