package tcdc.common.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

import tcdc.common.exception.CommandException;

/**
 * Runs an external command through Runtime.exec and keeps its stdout and stderr. The text buffers
 * and buff are instance fields, so each instance runs one command at a time.
 */
public class CommandWrapper {

    /** Logger. */
    private static final Logger log = Logger.getLogger(CommandWrapper.class);

    /**
     *Characters from stdout or stderr are dumped into this buffer.
     */
    private char[] buff = new char[2048];

    /** The path of the command to run. */
    private String cmdPath;

    /** The exit code of the command. */
    private int exitCode;

    /**
     * A StringBuffer containing all data read from stdErr.
     */
    protected StringBuffer stdErrText = null;

    /**
     * A StringBuffer containing all data read from stdOut.
     */
    protected StringBuffer stdOutText = null;

    /** Perl5Util. */
    protected Perl5Util util = new Perl5Util();

    /**
     * Protected constructor.
     * <p>
     * This constructor allows us to create the object without forcing it to
     * provide a value for the cmdPath variable. This gives the maximum of
     * flexibility in subclasses, allowing for cases in which a subclass does
     * not wish to specify the command to run until some the command path
     * should be based on some runtime calculation (i.e JAVA_HOME etc).
     */
    protected CommandWrapper() {
    }

    /**
     * Construct a new <code>Command</code> object for the command specified.
     *
     * @param commandName the name of the command to run
     * @throws CommandException unrecoverable exception - see message
     */
    public CommandWrapper(String commandName) throws CommandException {

        cmdPath = commandName;

        // check that the command exists before we attempting executing the
        // command
        if (cmdPath == null) {
            throw new CommandException("Unable to instantiate Command object, no command been provided");
        } else {
            // A relative name is checked against the working directory, not the search path. A
            // bare name such as "ls" fails here unless that file is present.
            final File command = new File(cmdPath);
            if (!command.exists()) {
                throw new CommandException(MessageFormat.format("Unable to construct {0}, "
                        + "command {1} does not exist", CommandWrapper.class.getName(), cmdPath));
            }
        }
    }

    /**
     * Clear stdout.
     */
    private void clearStdOut() {
        // A new buffer replaces the old one, so a buffer handed out earlier keeps the earlier
        // run's output.
        stdOutText = new StringBuffer();
    }

    /**
     * Clear stderr.
     */
    private void clearStdErr() {
        stdErrText = new StringBuffer();
    }

    /**
     * Outputs a string array to a string seperated by the given character.
     *
     * @param array the string array
     * @param separator the separator
     *            
     * @return the string
     */
    private String stringArrayToString(String[] array, char separator) {

        StringBuffer buffer = new StringBuffer();
        // The separator goes only between items: {"a", "b"} gives "a b", and an empty array gives
        // "".
        for (int i = 0; i < array.length; i++) {
            buffer.append(array[i]);
            if (i < array.length - 1) {
                buffer.append(separator);
            }
        }

        return buffer.toString();
    }

    /**
     * Read data from an Input Stream and store that data in the provided
     * StringBuffer.
     *
     * @param reader     the <code>InputStreamReader</code> to read from.
     * @param buffer     the buffer to save the data read .
     * @param readerName stdoutput or stdError
     * @throws CommandException if an I/O error occurs while reading
     */
    private void suckUpStreamIntoStringBuffer(InputStreamReader reader, StringBuffer buffer,
            String readerName) throws CommandException {

        // When the stream has nothing ready, or ready() fails, the method returns without reading,
        // so it does not block on a quiet pipe.
        try {
            // if reader not readable, just return
            if (!reader.ready()) {
                return;
            }
        } catch (IOException e) {
            return;
        }

        StringBuffer readBuffer = new StringBuffer();
        BufferedReader bufferedReader = new BufferedReader(reader);

        try {
            while (bufferedReader.ready()) {
                int read = reader.read(buff);
                readBuffer.append(buff, 0, read);
            }

            if (log.isDebugEnabled()) {
                log.debug(MessageFormat.format("{1}: {0}", readBuffer.toString(), readerName));
            }
        } catch (IOException ex) {
            throw new CommandException(MessageFormat.format("I/O error while reading {1}, {0}", ex.getMessage(),
                readerName));

        } finally {
            // Runs in finally, so text read before an IOException still reaches the caller's
            // buffer.
            buffer.append(readBuffer);
        }
    }

    /**
     * Runs the command with the provided arguments.
     *
     * @param options a <code>Collection</code> of the arguments to the command.
     *                Each item is converted with toString().
     *
     * @return The exit code returned by the process in which the command was
     * run
     *
     * @throws CommandException if there is a problem running the comman
     */
    protected int runCmd(Collection options) throws CommandException {
        /** the arguments to pass to the command. */
        String[] arguments = new String[0];

        // A null or empty collection runs the command with no arguments.
        if (options != null && options.size() > 0) {
            arguments = new String[options.size()];
            Iterator optionsIter = options.iterator();
            int i = 0;
            while (optionsIter.hasNext()) {
                arguments[i] = optionsIter.next().toString();
                i++;
            }
        }

        return runCmd(arguments);
    }

    /**
     * Runs the command with the provided arguments.
     *
     * @param arguments an array of the arguments to the command
     *
     * @return The exit code returned by the process in which the command was
     * run
     *
     * @throws CommandException iif there is a problem running the comman
     */
    protected int runCmd(String[] arguments) throws CommandException {
        // The buffers are cleared before validation, so a rejected call leaves empty buffers
        // rather than the previous run's output.
        clearStdOut();
        clearStdErr();

        if (cmdPath == null) {
            throw new CommandException("No command was specified, specify one before attempting to call runCmd()");
        } else if (cmdPath.length() == 0) {
            throw new CommandException("No command was specified, specify one before attempting to call runCmd()");
        }

        // Null and empty arguments are removed before cmdArray is sized, so exec gets only real
        // arguments.
        arguments = removeNullArguments(arguments);

        // hold a reference to the process on which the command will be run
        Process proc = null;

        // convert the arguments and command to execute to a string array for
        // use with the Runtime.exec() method
        String[] cmdArray = new String[arguments.length + 1];
        // The command path goes first and the arguments follow in their original order.
        cmdArray[0] = cmdPath;
        System.arraycopy(arguments, 0, cmdArray, 1, arguments.length);

        // command to be executed, recreated for use with exceptiontext
        final String execCmd = stringArrayToString(cmdArray, ' ');

        try {
            if(log.isDebugEnabled()) {
                log.debug(MessageFormat.format("Executing command {0}", execCmd));
            }

            // create a Process in which the command will be run
            proc = Runtime.getRuntime().exec(cmdArray);

        } catch (IOException ioe) {
            throw new CommandException(MessageFormat.format("Received IOException during exec of "
                    + "\"{1}\". " + "Execption is:{0}", ioe.getMessage(), execCmd));
        }

        InputStreamReader stdOut = new InputStreamReader(proc.getInputStream());
        InputStreamReader stdErr = new InputStreamReader(proc.getErrorStream());

        // Polling loop: drain both pipes, sleep 100 ms, then ask for the exit value. exitValue()
        // throws IllegalThreadStateException while the process runs. Draining while waiting keeps
        // the child from blocking on a full pipe.
        boolean waiting = true;

        // read the stdout and stderr from the process in which we ran the
        // command, whilst we wait for the process to end.
        while (waiting) {
            try {
                suckUpStreamIntoStringBuffer(stdOut, stdOutText, "stdout");
                suckUpStreamIntoStringBuffer(stdErr, stdErrText, "stderr");

                // give some time for more stdout/stderr to arrive
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt cancels the command: the process is stopped and the caller is
                    // told.
                    proc.destroy();
                    throw new CommandException(MessageFormat.format("Interrupted while waiting for \"{0}\"", execCmd), e);
                }
                // if the command/process has terminated, then this won't
                // throw an exception, so we're good to go.
                exitCode = proc.exitValue();
                waiting = false;  // no exception, so continue
            } catch (IllegalThreadStateException e) {
                // process still running, keep consuming its output
            }
        }

        // one last attempt to consume any remaining buffers.
        suckUpStreamIntoStringBuffer(stdOut, stdOutText, "stdout");
        // Output written between the last poll and the process exit is picked up here.
        suckUpStreamIntoStringBuffer(stdErr, stdErrText, "stderr");

        try {
            proc.getOutputStream().close();
            stdOut.close();
            stdErr.close();
        } catch (IOException e) {
            // the output is read; a failed close loses nothing
        }

        return exitCode;
    }

    /**
     * Remove the null arguments (empty strings) in the array.
     *
     * @param arguments the arguments to check
     *
     * @return an array with empty args removed
     */
    private String[] removeNullArguments(String[] arguments) {

        // A null array is returned as null.
        if (arguments == null) {
            return null;
        }

        // Remove any null command arguments
        int count = 0;
        // The first pass counts the kept arguments so the result is sized exactly. Example: {"-a",
        // "", null, "x"} gives {"-a", "x"}.
        for (int index = 0; index < arguments.length; index++) {
            String argument = arguments[index];
            if ((argument != null) && (argument.length() > 0)) {
                count++;
            }
        }

        String realArgs[] = new String[count];

        count = 0;

        for (int index = 0; index < arguments.length; index++) {
        	String argument = arguments[index];
            if ((argument != null) && (argument.length() > 0)) {
                realArgs[count] = argument;
                count++;
            }
        }

        return realArgs;
    }

    /**
     * Get the command path.
     *
     * @return the cmdPath
     */
    protected String getCmdPath() {
        return cmdPath;
    }

    /**
     * Set the command path.
     *
     * @param newCommand the cmdPath to set
     */
    protected void setCmdPath(String newCommand) {
        // Unlike the constructor, this does not check that the file exists.
        cmdPath = newCommand;
    }

    /**
     * Does the command exist?
     * <P>
     * Will return false if the command does not exist on the file system.
     * </P>
     * @return true if it does
     */
    public boolean exists() {
        // Checked again on each call, with the same working-directory rule as the constructor.
        return new File(cmdPath).exists();
    }
}
