/*
 * Accepts device feedback messages and icon numbers, then discards them without any effect.
 */
package tcdc.common.beans.device;

public class NullFeedback implements DeviceFeedback {
    public void message(String message, int iconNum) {
        return;
    }
}
