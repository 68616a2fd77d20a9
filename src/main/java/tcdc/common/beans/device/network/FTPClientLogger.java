/*
 * Listener for Commons Net FTP protocol events that works only when debug logging is enabled. It
 * logs each command sent and each reply received, tagged with the event source, and for negative
 * transient or permanent replies it also logs the current call stack.
 */
package tcdc.common.beans.device.network;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FTPClientLogger implements ProtocolCommandListener {
	private static final Logger log = Logger.getLogger(FTPClientLogger.class);
	
	public void protocolCommandSent(ProtocolCommandEvent event) {
		if (log.isDebugEnabled()) {
			log.debug(event.getSource() + " --> " + event.getCommand());
		}
	}

	public void protocolReplyReceived(ProtocolCommandEvent event) {
		if (log.isDebugEnabled()) {
			log.debug(event.getSource() + " <-- " + event.getMessage());
			// Negative replies are the 4xx transient and 5xx permanent reply codes.
			if (FTPReply.isNegativePermanent(event.getReplyCode()) || (FTPReply.isNegativeTransient(event.getReplyCode()))) {
				// Throw and catch to log the stack trace that led to the negative reply
				try {
					throw new Exception();
				} catch (Exception e) {
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					log.debug(event.getSource() + ", " + writer.toString());
				}						
			}
		}
	}

}
