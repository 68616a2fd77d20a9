/*
 * Copies all bytes from one input stream to one output stream through a reusable 16 KB buffer,
 * either by a direct call or as a Runnable on another thread. The streams come from the
 * two-argument constructor or from setStreams. The copy checks them again before reading, so the
 * no-argument constructor needs setStreams before any copy.
 */
package tcdc.common.beans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import tcdc.da4.beans.Flag;

public class StreamCopier implements Runnable {
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected byte[] buffer = new byte[BUFFER_SIZE];

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final Logger log = Logger.getLogger(StreamCopier.class);

    /**
     * Constructs a new StreamCopier
     */
    public StreamCopier() {
        if (log.isDebugEnabled()) {
            log.debug("Constructing new StreamCopier");
        }
    }

    /**
     * Constructs a new StreamCopier object with the specified streams.
     *
     * @param input  InputStream
     * @param output OutputStream
     */
    public StreamCopier(InputStream input,
                        OutputStream output) throws StreamCopierException {
        if (log.isDebugEnabled()) {
            log.debug("Constructing new StreamCopier with an input and output stream");
        }
        setStreams(input, output);
    }

    /**
     * Performs a stream <b>copy</b> via write.
     */
    public long copyStreamToStream() throws IOException {
        // The flag never reports set, so the copy runs until the input reports end of stream.
        return copyStreamToStream(new Flag() {
            private static final long serialVersionUID = 1L;

            public boolean isSet() {
                return false;
            }
        });
    }

    /**
     * Performs a stream <b>copy</b> via write.
     */
    public long copyStreamToStream(
            Flag stopFlag) throws IOException {
        validateStreams();

        int readAmount;
        long totalRead = 0;
        // Each pass writes exactly the count read, so a short read of 100 bytes writes 100 bytes,
        // not the whole buffer.
        while (((readAmount = inputStream.read(buffer)) != -1) && (!stopFlag.isSet())) {
            totalRead += readAmount;
            outputStream.write(buffer, 0, readAmount);
        }
        if (log.isDebugEnabled()) {
            log.debug("read and wrote " + totalRead + " bytes during stream copy operation");
        }
        // Flushes but leaves both streams open; closing them belongs to the caller.
        outputStream.flush();
        return totalRead;
    }

    /**
     * Verifies that the streams are not null.
     * @throws IOException  if either the input stream or the output stream is null
     */
    private void validateStreams() throws IOException {
        if (inputStream == null) {
            throw new IOException("The input stream is null");
        }
        if (outputStream == null) {
            throw new IOException("The output stream is null");
        }
    }

    public void run() {
        try {
            copyStreamToStream();
        } catch (Exception ex) {
            log.error("Error copying input stream to output stream", ex);
        }
    }

    public void setStreams(InputStream input, OutputStream output) throws StreamCopierException {
        // Null streams are rejected here with StreamCopierException; validateStreams reports the
        // same case as an IOException at copy time.
        if (input == null) {
            throw new StreamCopierException("InputStream argument is null");
        } else if (output == null) {
            throw new StreamCopierException("OutputStream argument is null");
        }
        inputStream = input;
        outputStream = output;

        if (log.isDebugEnabled()) {
            log.debug("Input and Output Streams set");
        }
    }
}
