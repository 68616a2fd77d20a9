/*
 * Builds an ISO image from a source path by running the mkisofs command taken from a
 * CDROMDescriptor. createImageFromPath first has createCmdLineOptions create a fresh temporary
 * .iso file in the configured directory and name it as the -o output, then runs the command. The
 * temporaryFile field carries that file between the two methods. The Rock Ridge and Joliet flags
 * add their options to each image built afterwards.
 */
package tcdc.common.beans.device.local.command;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tcdc.common.beans.descriptor.CDROMDescriptor;
import tcdc.common.exception.CommandException;
import tcdc.common.exception.MkISOFSException;
import tcdc.common.factory.InformationProviderFactory;
import tcdc.common.process.CommandWrapper;

public class MkISOFS extends CommandWrapper {
    private boolean rockRidge = true;
    private boolean joliet = true;
    private String temporaryDirectory;
    private File temporaryFile;
    
    public MkISOFS(CDROMDescriptor descriptor) throws CommandException {
        super(descriptor.getMkisofsCommand());
        
        // The default directory comes from the factory information provider; setTemporaryDirectory
        // can replace it.
        temporaryDirectory = InformationProviderFactory.getInstance().getFactoryInformationProvider().getTemporaryDirectoryName();
    }

    /**
     * Returns the path of the image file created for this call; the caller deletes it. When
     * mkisofs fails the file is deleted here and nothing is returned.
     */
    public String createImageFromPath(String path) throws MkISOFSException {
        // Cleared first, so a failure before a new temp file exists cannot delete the file
        // returned by an earlier call.
        temporaryFile = null;
        try {
            int result = runCmd(createCmdLineOptions(path));
        
            if (result != 0) {
                throw new MkISOFSException(MessageFormat.format("mkisofs returned code {0}. (stderr: {1})", new Object[] { new Integer(result), (stdErrText != null ? stdErrText.toString() : "") }));
            }    
        } catch (CommandException ce) {
            // Only a CommandException reaches this cleanup, which deletes the image file before
            // rethrowing as MkISOFSException.
            if (temporaryFile != null) temporaryFile.delete();
            throw new MkISOFSException(MessageFormat.format("Error executing command {0}, exception: {1}", new Object[] { getCmdPath(), ce.getMessage() }));
        }
        
        
        return temporaryFile.getAbsolutePath();
    }
    
    /**
     * With the defaults and source "/data", the arguments are "-o <tmp>/iso<n>.iso -l -L -R -J
     * -joliet-long /data", with the source always last. If the temp file cannot be created, a
     * MkISOFSException is thrown before any option is built.
     */
    private Collection createCmdLineOptions(String sourcePath) throws MkISOFSException {
        List<String> options = new ArrayList<String>();
        
        try {
            temporaryFile = File.createTempFile("iso", ".iso", new File(temporaryDirectory));
            
            options.add("-o");
            options.add(temporaryFile.getAbsolutePath());
        } catch (IOException ioe) {
            throw new MkISOFSException(MessageFormat.format("Unable to create temporary file for ISO image, {0}", new Object[] {  ioe.getMessage() }));
        }
        
        options.add("-l");
        options.add("-L");
        
        if (isRockRidge()) {
            options.add("-R");
        }
        
        if (isJoliet()) {
            options.add("-J");
            options.add("-joliet-long");
        }
        
        options.add(sourcePath);
        
        return options;
    }

    /**
     * Only existence is checked, and the new directory applies to images created afterwards.
     */
    public void setTemporaryDirectory(String newTemporaryDirectory) throws MkISOFSException {
        File newDir = new File(newTemporaryDirectory);
        
        if (!newDir.exists()) {
            throw new MkISOFSException(MessageFormat.format("Unable to set temporary directory for mkisofs to {0}, this directory does not exist", new String[] { newTemporaryDirectory }));
        }
        
        temporaryDirectory = newTemporaryDirectory;
    }
    
    public void setRockRidge(boolean newRockRidge) {
        this.rockRidge = newRockRidge;
    }
    
    public boolean isRockRidge() {
        return rockRidge;
    }
    
    public void setJoliet(boolean newJoliet) {
        this.joliet = newJoliet;
    }
    
    public boolean isJoliet() {
        return joliet;
    }
}
