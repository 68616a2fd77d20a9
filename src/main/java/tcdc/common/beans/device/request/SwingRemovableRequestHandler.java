package tcdc.common.beans.device.request;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import tcdc.common.exception.RequestException;

/**
 * This RemovableRequestHandler displays a Swing JOptionPane to handle the request. Because a JOptionPane can be opened only from the Swing/AWT event model, this
 * Handler delegates the request of opening the JOptionPane to Swing/AWT and waits for the result.
 */
public class SwingRemovableRequestHandler implements RemovableRequestHandler, Runnable {

    /** The log. */
	private static final Logger log =
            Logger.getLogger( SwingRemovableRequestHandler.class );

	/** The message used when an incoming request is not able to be processed. */
	private static final String errorMsg = "Unable to perform request {0}";

	/** The current removable request being processed. */
    private RemovableRequest request;

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Runs on the event thread through invokeAndWait. The request is marked handled whatever
        // the user picks; only OK leaves it uncancelled, so closing the window (CLOSED_OPTION)
        // cancels it as Cancel does.
        final int result = invokeShowDialog();
        request.setRequestHandled(true);
        request.setRequestCancelled(result != JOptionPane.OK_OPTION);
    }

    /**
     * Show the dialog asking the user to act on the removable device; called on the AWT/Swing event thread.
     * @return The option chosen by the user.
     */
    int invokeShowDialog() {
        // A null parent centres the modal dialog on screen; the event thread stays blocked here
        // until the user answers.
        return JOptionPane.showConfirmDialog(null, getMessage(), "User Intervention Required", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Get the message to display to the user.
     * @return the message request.
     */
    private String getMessage() {
        String message = request.getMessage();
        // The mounting instructions are added only when the client does the mounting.
        if (request.isPerformMounting()) {
              message +=
               "\n\nThis volume must be manually unmounted from " +
               request.getDeviceMountPoint() + " before\n" +
               "it is removed from the device. After you have inserted a new volume\n" +
               "in the device, remount it at " + request.getDeviceMountPoint() + " before clicking OK on this dialog";
        }
        return message;
    }

    /* (non-Javadoc)
     * @see tcdc.common.beans.device.request.RemovableRequestHandler#handleRequest(tcdc.common.beans.device.request.RemovableRequest)
     */
    public void handleRequest(final RemovableRequest request) throws RequestException {
        // The request is kept in a field for run(), so one handler serves one request at a time.
        this.request = request;
        try {
            if (log.isDebugEnabled()) log.debug(MessageFormat.format("Waiting for user to reply to request: {0}", request.getMessage()));
            // Blocks until the dialog closes. invokeAndWait throws an Error if it is called from
            // the event thread itself.
            SwingUtilities.invokeAndWait(this);
            if (log.isDebugEnabled()) log.debug(MessageFormat.format("User replied. getCancelled() == {0}", request.getRequestCancelled()));
        } catch (final InvocationTargetException te) {
            // Any failure or interruption marks the request cancelled before raising, so the
            // requester does not go on as if media were loaded.
            request.setRequestCancelled(true);
            throw new RequestException(MessageFormat.format(errorMsg, request.getMessage()), te);
        } catch (final InterruptedException ie) {
            request.setRequestCancelled(true);
            throw new RequestException(MessageFormat.format(errorMsg, request.getMessage()), ie);
        }
    }
}
