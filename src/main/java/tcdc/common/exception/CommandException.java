/*
 * Checked CommonException subtype with message and message-plus-cause constructors;
 * MkISOFSException extends it.
 */
package tcdc.common.exception;

public class CommandException extends CommonException {

    private static final long serialVersionUID = 1L;

    public CommandException(String msg){
        super(msg);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
