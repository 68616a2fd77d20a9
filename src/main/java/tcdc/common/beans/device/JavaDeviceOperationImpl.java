/*
 * Runs externally configured commands against one mount point to mount, unmount, eject and query a
 * device. Each operation fetches the command set from the descriptor factory on every call and
 * builds the command line for mountPoint. It wraps that line in a UserCommand and runs it through
 * expect, which requires exit code 0. Queries then reduce stdout to exactly one token with
 * parseInput and read it as "true"/"false" or as a long.
 */
package tcdc.common.beans.device;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.commands.MountableOperationsCommands;
import tcdc.common.beans.device.commands.RemovableOperationsCommands;
import tcdc.common.exception.CommandException;
import tcdc.common.exception.CommonException;
import tcdc.common.factory.FactoryException;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.process.UserCommand;

/**
 * Implementation of the device operation class. Each operation runs the
 * matching configured command for the mount point and parses its output.
 */
public class JavaDeviceOperationImpl implements RemovableDeviceOperations {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger
			.getLogger(JavaDeviceOperationImpl.class);

	private String mountPoint;

	public JavaDeviceOperationImpl(String mountPoint) {

		// Rejected up front because every command line is built from this value.
		if (mountPoint == null) {
			throw new IllegalArgumentException("Mountpoint cannot be null");
		}

		this.mountPoint = mountPoint;
	}

	/**
	 * Only builds the command; a CommandException raised while building it is rewrapped as
	 * CommonException.
	 */
	private UserCommand prepareCommand(String commandLine)
			throws CommonException {
		try {
			return new UserCommand(commandLine);
		} catch (CommandException ce) {
			throw new CommonException("Error executing command: " + commandLine,
					ce);
		}
	}

	/**
	 * Runs the command once; callers parse stdout only after this passes, so output from a command
	 * with the wrong exit code is never read.
	 */
	protected void expect(int expectedReturnCode, UserCommand command,
			String commandName) throws CommonException {

		int result = command.run();
		if (result != expectedReturnCode) {
			throw new CommonException("Error performing " + commandName
					+ ", the command returned code: " + result
					+ " instead of the expected result code: "
					+ expectedReturnCode);
		}

	}

	private MountableOperationsCommands getCommands() throws FactoryException {
		return FactoryFactory.getDescriptorFactory().getCommands();
	}

	public void unmount() throws CommonException {

		expect(0,
				prepareCommand(getCommands().getUnmountCommand(mountPoint)),
				"unmount");
	}

	public void mount() throws CommonException {
		expect(0, prepareCommand(getCommands().getMountCommand(mountPoint)),
				"mount");

	}

	public boolean isMounted() throws CommonException {
		String cmdText = getCommands().getIsMountedCommand(mountPoint);
		UserCommand command = prepareCommand(cmdText);
		expect(0, command, "isMounted");

		String value = parseInput(command);

		// Exact, case-sensitive match: output such as "True" or "1" falls through to the exception
		// below.
		if (value.equals("true")) {
			return true;
		} else if (value.equals("false")) {
			return false;
		}

		throw new CommandException(new StringBuilder().append(
				"Unable to parse the output from the isMounted command (which "
						+ "was '").append(cmdText).append("'. The output ")
				.append("(stdout) from the command was: ").append(value)
				.toString());
	}

	/**
	 * @return the capacity for this disc, or 0 if the disc is not mounted.
	 * @throws CommonException
	 */
	public long getCapacity() throws CommonException {
		// An unmounted device reports 0 without running the capacity command; a mounted one costs
		// two commands, isMounted and then capacity.
		if (!isMounted()) {
			return 0;
		}

		UserCommand command = prepareCommand(getCommands().getCapacityCommand(
				mountPoint));
		expect(0, command, "getCapacity");

		return parseAsLong(parseInput(command));
	}

	public long getFreeSpace() throws CommonException {
		UserCommand command = prepareCommand(getCommands().getFreeSpaceCommand(
				mountPoint));
		expect(0, command, "getFreeSpace");

		return parseAsLong(parseInput(command));

	}

	/**
	 * The configured commands must be RemovableOperationsCommands, which
	 * offer an eject command.
	 */
	public void eject() throws CommonException {

		// The cast fails with ClassCastException when the configured commands are only
		// MountableOperationsCommands.
		RemovableOperationsCommands removableCommands = (RemovableOperationsCommands) getCommands();

		expect(0,
				prepareCommand(removableCommands.getEjectCommand(mountPoint)),
				"eject");

	}

	private long parseAsLong(String token) throws CommandException {
		try {
			// The token must be a plain integer: "1024K" or "1.5" raises a CommandException.
			return Long.parseLong(token);
		} catch (NumberFormatException nfe) {
			throw new CommandException("Unable to turn the string '" + token
					+ "' into an integer.");
		}
	}

	protected String parseInput(UserCommand command) throws CommonException {
		StringBuffer buffer = command.getStdOutBuffer();

		// Newlines are stripped before carriage returns, so "42\r\n" becomes "42\r" and then "42";
		// a trailing "\n\r" keeps its "\n", which the tokenizer ignores anyway.
		while (buffer.length() > 0
				&& buffer.charAt(buffer.length() - 1) == '\n') {
			buffer.deleteCharAt(buffer.length() - 1);
		}

		while (buffer.length() > 0
				&& buffer.charAt(buffer.length() - 1) == '\r') {
			buffer.deleteCharAt(buffer.length() - 1);
		}

		if (log.isDebugEnabled()) {
			log.debug("Parsing input of: '" + buffer + "'");
		}

		String data = buffer.toString();

		StringTokenizer tokenizer = new StringTokenizer(data);

		// Default delimiters split on spaces, tabs and line breaks, so "512 MB" gives two tokens
		// and empty output gives none; both are errors.
		if (tokenizer.countTokens() != 1) {
			throw new CommandException(
					"Expected a single token while parsing output from \""
							+ command + "\", but received "
							+ tokenizer.countTokens()
							+ ". The output from the command was: '" + data
							+ "'");

		}

		return tokenizer.nextToken();
	}

	protected String getMountPoint() {
		return mountPoint;
	}
}
