package tcdc.common.process;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import tcdc.common.exception.CommandException;

/**
 * User command.
 * <p>
 * Takes a user command line including its arguments.
 * </p>
 */
public class UserCommand extends CommandWrapper {
	/**
	 * Logger.
	 */
	private Logger log = Logger.getLogger(UserCommand.class);

	/** Command line arguments. */
	private ArrayList<String> arguments;

	/** Command plus arguments separated by spaces. */
	private String fullCommand;

	/**
	 * Constructor.
	 *
	 * @param fullCommandIncArgs space separated command with arguments
	 * 
	 * @throws CommandException if problem with the command
	 */
	public UserCommand(String fullCommandIncArgs) throws CommandException {
		fullCommand = fullCommandIncArgs;
		// The no-argument superclass constructor is used, so no existence check is made. The first
		// token becomes the command path.
		parseUsingCrapTokenizer(fullCommandIncArgs);
	}

	/**
	 * Get the command string.
	 *
	 * @return the command string
	 */
	public String getCommand() {
		return fullCommand;
	}

	/**
	 * Parse the command string provided.
	 *
	 * @param fullCommandIncArgs the cmd string
	 * 
	 * @throws CommandException if something is not right
	 */
	private void parseUsingCrapTokenizer(String fullCommandIncArgs)
			throws CommandException {
		// The default StreamTokenizer rules still apply: whitespace separates tokens, and text in
		// single or double quotes comes back as one token without its quotes.
		final StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(
				fullCommandIncArgs));

		// Number parsing (of - . and digits) and the / comment are turned off first, so that
		// "-o", "5" and "./x" stay whole words.
		tokenizer.ordinaryChars(0x2d, 0x39);

		// Then every printable char is a word char, so "loop,ro", "-dev=x" and "a+b(1)" stay whole;
		// the quotes are then made quotes again.
		tokenizer.wordChars(0x21, 0x7e);
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');

		try {
			// Empty or whitespace-only input is rejected here.
			if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) {
				throw new CommandException("Error executing command '"
						+ fullCommandIncArgs + "', no command has been"
						+ " specified");
			}

			setCmdPath(tokenizer.sval);
			arguments = new ArrayList<String>(5);

			while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
				arguments.add(tokenizer.sval);
			}

			log.debug("Using command: " + getCmdPath());
			log.debug("With arguments: " + getArguments());
		} catch (IOException ioe) {
			throw new CommandException("Error parsing command "
					+ fullCommandIncArgs, ioe);
		}
	}

	/**
	 * Run the command.
	 *
	 * @return the exit code of the process in which the command was run
	 * @throws CommandException if the command could not be run
	 */
	public int run() throws CommandException {

		// Each run replaces the stdout and stderr buffers, so the getters below return the latest
		// run's output.
		return runCmd(arguments);
	}

	/**
	 * Get the stderr buffer.
	 *
	 * @return the stderr buffer
	 */
	public StringBuffer getStdErrorBuffer() {
		return stdErrText;
	}

	/**
	 * Get the stdout buffer.
	 *
	 * @return the stdout buffer
	 */
	public StringBuffer getStdOutBuffer() {
		return stdOutText;
	}

	/**
	 * to string.
	 *
	 * @return string representation
	 */
	@Override
	public String toString() {

		// arguments is always set once construction succeeds, because parsing either fills it or
		// throws.
		return arguments.toString();
	}

	/**
	 * Get the arguments.
	 *
	 * @return the arguments
	 */
	public ArrayList getArguments() {
		return arguments;
	}
}
