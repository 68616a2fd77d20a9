package tcdc.common.beans.device;

/**
 * Callback handed to Device.finishedWithDevice for messages.
 */
public interface DeviceFeedback {
	/**
	 * Reports a feedback message.
	 * 
	 * @param message The message to display
	 * @param iconNum The number of the icon to display
	 */
	void message( String message, int iconNum );
}
