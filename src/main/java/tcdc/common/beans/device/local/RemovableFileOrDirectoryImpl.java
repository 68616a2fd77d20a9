package tcdc.common.beans.device.local;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import tcdc.common.beans.device.Directory;
import tcdc.common.beans.device.FileOrDirectoryImpl;
import tcdc.common.beans.device.JavaBasedFileOrDirectory;
import tcdc.common.exception.CommonException;

/**
 * <p>
 * Title: RemovableFileOrDirectoryImpl
 * </p>
 *
 *
 * <p>
 * Description: This class implements the ability to write data to the 
 * device and whenever the storage on a device is filled up
 * we handle this by first closing the stream and modifying the
 * name to include a part trailer, then we move on to the next
 * volume and write the remainder of the data to another file
 * called the original name
 * </p>
 *
 *
 */
public class RemovableFileOrDirectoryImpl 
extends FileOrDirectoryImpl 
implements RemovableFileOrDirectory
{
    
    /**
     * Construct the remove file writing support
     * 
     * @param onDevice the device on which this file or directory exists
     * @param name the name of the file
     */ 
    public RemovableFileOrDirectoryImpl(
            MountableDevice onDevice, String name)
    {
        super(onDevice, name);
    }
    
    /**
     * @see tcdc.common.beans.device.FileOrDirectoryImpl#getWriteStream()
     */
    @Override
    public OutputStream getWriteStream() throws CommonException
    {
        // Every write stream is wrapped so that running out of space on the device causes a volume
        // change rather than a failed write.
        return new RemovableFileOutputStream(super.getWriteStream());
    }
    
    /**
     * This is an output stream that wraps a normal output stream into
     * an output stream that understands removable devices.
     */
    protected class RemovableFileOutputStream extends OutputStream
    {

        /**
         * @param os the underlying output stream to be used
         */
        public RemovableFileOutputStream( OutputStream os)
        {
            osDelegate = os;
        }
        
        /**
         * @see java.io.OutputStream#write(byte[])
         */
        @Override
        public void write(byte[] bytes) throws IOException
        {
            write(bytes,0, bytes.length);
        }

        /**
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(int val) throws IOException
        {
            // Single bytes take the same path as arrays, so the free space check applies to them
            // too.
            byte[] data = new byte[]{(byte)val};
            write(data,0, data.length);
        }
        
        /**
         * Handles all of the pre volume change items that need to be handled
         * prior to calling volume change
         * @throws IOException if there is a problem writing
         * @throws CommonException if the file cannot be renamed
         */
        protected void preVolumeChange() throws IOException, CommonException
        {
          // we are out of space, so the current file becomes a numbered part of the original name
          String newFileName = 
              MessageFormat
              .format("{0} (part {1})", 
                      new Object[] {originalName, new Integer(partIdentifier++)});
          
          if( catRFOS.isDebugEnabled())
          {
              catRFOS.debug(MessageFormat.format("pre volume change, renaming {0} to {1}", 
                      new Object[] {this, newFileName}));
          }
          
          // The part is flushed and closed before the rename, so the renamed file holds every byte
          // written to this volume.
          osDelegate.flush();
          osDelegate.close();
          
          rename(newFileName);
        }

        /**
         * Handles all of the post volume change items that need
         * to be done when a volume change happens
         * @throws IOException if there is a problem
         * @throws CommonException if there is a problem
         */
        private void postVolumeChange() 
        throws IOException, CommonException
        {
            // os needs to be assigned to a new output stream pointing
            // to our new device
            
            // because the directory name may have changed, we need to 
            // get the device with the correct name
            Directory ancestor = getDevice().getRoot();
            Directory newParent = null;
            
            // taken from this file, as its folder need not exist yet on the new volume
            String relativePath = getRelativePathFromEntry(ancestor);
            
            // An empty path means the parent is the device root itself. Otherwise the same
            // directory chain is created on the new volume.
            if( !relativePath.equals(""))
            {
                newParent = ancestor.createDirectoryInDirectory(relativePath);
            }
            else
            {
                newParent = ancestor;
            }
            
            if( catRFOS.isDebugEnabled())
            {
                catRFOS.debug(
                        MessageFormat
                        .format("post volume change. relative path is \"{0}\", against ancestor of \"{1}\"",
                                new Object[] {relativePath, ancestor}));
            }
            
            // The continuation file takes the plain name, so the last volume holds "name" and
            // earlier ones "name (part n)".
            JavaBasedFileOrDirectory newFile = 
                (JavaBasedFileOrDirectory) newParent.createFileInDirectory(originalName);
            
            if( catRFOS.isDebugEnabled())
            {
                catRFOS.debug(MessageFormat.format("therefore the new filename is {0}",
                        new Object[] {newFile}));
            }
            
            // The entry now points at the new file, so later flush and close calls act on that
            // file only.
            setDelegate(newFile.getDelegate());
            osDelegate = getRawWriteStream();
            
        }
        
        /**
         * Handles writing the bytes to the underlying stream
         * @param data the data to be written
         * @param offset the offset to be used in the data
         * @param length the length to be written
         * @throws IOException if there is an error during writing
         */
        protected void doWriteBytes(byte[] data, int offset, int length) 
        throws IOException
        {
            if( catRFOS.isDebugEnabled())
            {
                catRFOS.debug(MessageFormat.format("writting data, offset {0} with length {1}", 
                        new Object[] {new Integer(offset), new Integer(length)}));
            }

            osDelegate.write(data,offset,length);
        }
        
        /**
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] data, int offset, int length) 
        throws IOException
        {
            // Example: 250 bytes with 100 free writes 100, changes volume, then writes up to the
            // new volume's free space, and so on until nothing is left.
            int segmentStart = offset;
            int segmentLength = 0;
            int writeLength = length;
            try
            {
                if( catRFOS.isDebugEnabled())
                {
                    catRFOS.debug(MessageFormat.format("Request to write data from {0} with length {1}. Free space on {2}={3}", 
                            new Object[] {
                           new Integer(offset), 
                            new Integer(writeLength),
                            getDevice(),
                            new Long(getMountableDevice().getFreeSpace())}));
                }

                do
                {
                    segmentLength = writeLength;
                    
                    // The int cast is only reached when free space is below an int length, so the
                    // value fits. With no free space, 0 bytes are written and a volume change
                    // follows at once.
                    if( getMountableDevice().getFreeSpace() < segmentLength)
                    {
                      segmentLength  = (int) getMountableDevice().getFreeSpace();
                    }
                    
                    doWriteBytes(data, segmentStart, segmentLength);
                    
                    // now we have either used the length or not...
                    segmentStart += segmentLength;
                    writeLength -= segmentLength;

                    if( catRFOS.isDebugEnabled())
                    {
                        catRFOS.debug(MessageFormat.format("next segment starts at {0} with writeLength of {1}", 
                                new Object[] {
                               new Integer(segmentStart), new Integer(writeLength)}));
                    }

                    // A volume change happens only while bytes remain, so a write that fits never
                    // renames the file.
                    if( writeLength > 0)
                    {
                        catRFOS.debug("Doing a volume change");
                        // handle the volume change stuff
                        preVolumeChange();
                        
                        getMountableDevice().doVolumeChange();
                        
                        postVolumeChange();
                        catRFOS.debug("Done volume change");
                    }

                }
                while( writeLength > 0);
            }
            catch (CommonException ce)
            {
                // Only the message of the CommonException is carried into the IOException.
                throw new IOException(MessageFormat.format("Error writing data for object {0}, {1}", new Object[] { this, ce.getMessage()}));
            }
            
        }
        
        /**
         * @see java.io.OutputStream#flush()
         */
        @Override
        public void flush() throws IOException
        {
            osDelegate.flush();
        }

        /**
         * @see java.io.OutputStream#close()
         */
        @Override
        public void close() throws IOException
        {
            osDelegate.close();
        }

        /**
         * Part numbers start at 0 for each stream, so the first full volume holds "name (part 0)".
         * MessageFormat adds locale grouping to large numbers, so part 1000 appears as "1,000".
         */
        private int partIdentifier = 0;
        private OutputStream osDelegate;

        /**
         * The name when the stream was opened; the renames to parts change getName(), not this.
         */
        private final String originalName = getName();
    }

    /**
     * @see tcdc.common.beans.device.local.RemovableFileOrDirectory#getMountableDevice()
     */
    public MountableDevice getMountableDevice()
    {
        return (MountableDevice) getDevice();
    }
    

    /**
     * This logger is static in the outer class but named after the inner stream class, so its log
     * level is set under that name.
     */
    private static Logger catRFOS = Logger.getLogger( RemovableFileOutputStream.class.getName() );


    private static final long serialVersionUID = 1L;

}
