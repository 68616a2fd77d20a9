/*
 * Turns captured text from the recording command into structured results: scanbus output into
 * SCSITarget entries for removable CD-ROM drives, and transport listings into an ordered array of
 * transport names. Both parsers read the text line by line against regular expressions compiled
 * once in the constructor, and both return an empty result for null input.
 */
package tcdc.common.beans.device.local.command;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tcdc.common.beans.descriptor.SCSITarget;

public class CDRecordInformationParser {
    /**
     * Exact-match lists: a description or transport name equal to an entry is skipped.
     */
    private List<String> ignoredDevices = new ArrayList<String>();
    private List<String> ignoredTransports = new ArrayList<String>();
    
    private Pattern deviceMatchPattern;
    private Pattern transportMatchPattern;
    private Pattern scsiScanningMatchPattern;
    private Pattern transportIndicatorMatchPattern;
    
    public CDRecordInformationParser() {
        ignoredDevices.add("HOST ADAPTOR");
        ignoredDevices.add("*");
        
        ignoredTransports.add("RSCSI");
        
        // Group 1 is three single-digit numbers such as "0,1,0"; group 2 is the text after the
        // last digit followed by ")". The line "0,1,0  1) 'VEND' 'MODEL' '1.0' Removable CD-ROM"
        // gives device "0,1,0" and, once trimmed, the quoted description.
        deviceMatchPattern = Pattern.compile(".*(\\d,\\d,\\d).*\\d\\)(.*)");
        transportMatchPattern = Pattern.compile("Transport name:\\W*(.*)");
        transportIndicatorMatchPattern = Pattern.compile("Transp. layer ind.:\\W*(.*)");
        scsiScanningMatchPattern = Pattern.compile("SCSI Bus scanning:\\W(.*)");
    }
    
    
    public List<SCSITarget> parseScanbusOutput(String output) throws IOException {
        List<SCSITarget> detected = new ArrayList<SCSITarget>();
        
        if (output == null) {
            return detected;
        }
        
        LineNumberReader lineReader = getReaderForString(output);
        String line;
        
        while ((line = lineReader.readLine()) != null) {
            Matcher matcher = deviceMatchPattern.matcher(line);
            
            if (!matcher.matches()) {
                continue;
            }
            
            String device = matcher.group(1);
            String description = matcher.group(2).trim();
    
            // Only descriptions ending in "Removable CD-ROM" are kept. Single quotes are then
            // stripped, so the example becomes "VEND MODEL 1.0 Removable CD-ROM".
            if (!ignoredDevices.contains(description) && description.endsWith("Removable CD-ROM")) {
                description = description.replaceAll("[']","");
                detected.add(new SCSITarget(device, description));
            }                        
        }                        
        
        return detected;
    }
    
    /**
     * Each "Transport name:" line opens a block that runs to the next blank line. Inside it, a
     * "Transp. layer ind.:" value replaces the name, and a "SCSI Bus scanning:" value not starting
     * with "not" adds the name with its colons removed. ATAPI and SPTI are inserted at the front,
     * so they come first in the array.
     */
    public String[] parseTransports(String output) throws IOException {
        LinkedList<String> detected = new LinkedList<String>();
        
        if (output == null) {
            return new String[0];
        }
        
        LineNumberReader lineReader = getReaderForString(output);
        String line;
        
        while ((line = lineReader.readLine()) != null) {
            Matcher matcher = transportMatchPattern.matcher(line);

            if (!matcher.matches()) {
                continue;
            }
            
            String candidateTransport = matcher.group(1).trim();
            
            // An ignored name skips only its header line; the lines of its block are then read by
            // the outer loop, which looks only for the next header.
            if (ignoredTransports.contains(candidateTransport)) {
                continue;
            }
            
            // Match up until the next blank line
            while ((line = lineReader.readLine()) != null && !line.equals("")) {
                Matcher transportMatcher = transportIndicatorMatchPattern.matcher(line);
                
                if (transportMatcher.matches()) {
                    candidateTransport = transportMatcher.group(1).trim();        
                }
                
                Matcher scsiMatcher = scsiScanningMatchPattern.matcher(line);
                
                if (scsiMatcher.matches()) {
                    String supported = scsiMatcher.group(1).trim().toLowerCase();
                    
                    if (!supported.startsWith("not")) {
                        // For example, indicator "ATAPI:" with scanning "Supported" adds "ATAPI"
                        // at index 0; letter case is ignored only for the "not" check.
                        candidateTransport = candidateTransport.replaceAll("[:]","");
                        
                        if (candidateTransport.equals("ATAPI") || candidateTransport.equals("SPTI")) {
                            detected.add(0, candidateTransport);
                        } else {
                            detected.add(candidateTransport);
                        }                        
                    }
                }
            }
        }                        
        
        return detected.toArray(new String[0]);
    }
    

    private LineNumberReader getReaderForString(String output) {
        return new LineNumberReader(new StringReader(output));
    }
}
