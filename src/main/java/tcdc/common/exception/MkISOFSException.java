/*
 * Checked CommandException subtype constructed from a message only, with no cause.
 */
package tcdc.common.exception;

public class MkISOFSException extends CommandException {

    public MkISOFSException(String msg) {
        super(msg);
    }

    private static final long serialVersionUID = 1L;
}
