/*
 * Turns one FTP listing line into an FTPClientFileInterface, possibly throwing
 * FTPListParserException.
 */
package tcdc.common.beans.device.network;

public interface FTPClientFileInterfaceParser {

	FTPClientFileInterface getFileInterfaceImplFor(String line) throws FTPListParserException;

}
