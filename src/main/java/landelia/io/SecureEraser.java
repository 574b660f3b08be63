/*
 * Overwrites a file in place, checks the last pass, then deletes the file. Each block of up to
 * 65536 bytes is written with zeros, then 0xFF bytes, then random bytes from the SecureRandom, and
 * those random bytes also go into the MessageDigest. Once every block is done, the file is read
 * back through the same digester, and the two digests must match before the file is deleted.
 * Progress reaches listeners as percent_complete events: 0 to 0.5 for overwriting and 0.5 up to
 * 1.0 for the read-back. The optional handler is polled for cancellation between steps.
 */
package landelia.io;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Logger;

public class SecureEraser
{
    private SecureRandom      _random;
    private MessageDigest     _digester;
    private PropertyChangeSupport _propertyMgr;
    private WzdCallbackHandler _handler;
    /**
     * Block size in bytes, used for the buffer and for each write and read.
     */
    public static final int    BLOCK_SIZE = 65536;
    
    public static final Logger LOG = Logger.getLogger("landelia.io.SecureEraser");

    public SecureEraser(SecureRandom random, MessageDigest digester,
                        WzdCallbackHandler handler)
    {
        super();
        if (null == random || null == digester)
            throw new NullPointerException();
        _propertyMgr = new PropertyChangeSupport(this);
        _handler  = handler;
        _random   = random;
        _digester = digester;
    }
    
    /**
     * A null handler means the erase cannot be cancelled.
     */
    private boolean isCancelled()
    {
        if (null != _handler)
            return _handler.isCancelled();
        return false;
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        _propertyMgr.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String     propertyName,
                                          PropertyChangeListener listener)
    {
        _propertyMgr.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        _propertyMgr.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String     propertyName,
                                             PropertyChangeListener listener)
    {
        _propertyMgr.removePropertyChangeListener(propertyName, listener);
    }

    public long bytesToProcess(File file)
    {
        if (null == file)
            throw new NullPointerException();
        // Counts four passes over each byte, three overwrites and one read-back, so a 1000-byte
        // file gives 4000.
        return file.length() * 4L;
    }

    /**
     * Synchronized since every call shares the one digester, whose state spans the write and
     * verify phases.
     */
    public synchronized boolean secureErase(File file)
        throws java.io.IOException
    {
        if (!file.canWrite())
        {
            throw new IOException("Unable to access file: " + file + 
                                  ". Cannot overwrite file with random data before erasing.");
        }

        // "rwd" writes each pass through to the storage device, not only to the OS cache.
        RandomAccessFile raf = new RandomAccessFile(file, "rwd");
        try
        {
            long offset      = 0L;
            long size        = raf.length();
            int  blockLength = BLOCK_SIZE;
            
            double previousPercent = 0.0;
            _digester.reset();
            long fileLength = file.length();

            byte[] buffer = new byte[BLOCK_SIZE];
            // overwrite each block with zeros, ones and random data; the first half of the progress
            for (offset = 0; offset < size; )
            {
                blockLength = BLOCK_SIZE;
                // The last block may be short: a 150000-byte file gives blocks of 65536, 65536 and
                // 18928 bytes.
                if (size - offset < blockLength)
                {
                    blockLength = (int)(size - offset);
                }

                raf.seek(offset);

                Arrays.fill(buffer, (byte) 0);
                raf.write(buffer, 0, blockLength);
                // Seeking back to offset after each pass makes all three passes overwrite the same
                // block instead of advancing.
                raf.seek(offset);

                // Cancelling returns false with the file partly overwritten and not deleted; the
                // outer finally closes it.
                if (isCancelled())
                    return false; //----------------------------------------------->>

                Arrays.fill(buffer, (byte) 0xFF);
                raf.write(buffer, 0, blockLength);
                raf.seek(offset);

                if (isCancelled())
                    return false; //----------------------------------------------->>

                _random.nextBytes(buffer);
                raf.write(buffer, 0, blockLength);
                // Only the random bytes are digested, as they are the last data written and so the
                // content the read-back must reproduce.
                _digester.update(buffer, 0, blockLength);
                raf.seek(offset);

                if (isCancelled())
                    return false; //----------------------------------------------->>

                offset += blockLength;
                // Overwriting maps to 0 through 0.5, e.g. 65536 of 131072 bytes done gives 0.25.
                // An empty file skips this loop, so the division by its zero length never runs.
                double percent = (double) offset / fileLength * 0.5;
                // PropertyChangeSupport sends nothing when the old and new values are equal.
                _propertyMgr.firePropertyChange("percent_complete", 
                                                previousPercent, percent);
                previousPercent = percent;
            }

            // Closed before the read-back so the file is read through a fresh stream; the second
            // close in the finally has no further effect.
            raf.close();

            // read the file back and verify it holds the random data written
            byte[] digest  = _digester.digest();
            // digest() above also reset the digester, so the read-back digest starts from an empty
            // state.
            long     bytesRead = 0;
            buffer = new byte[BLOCK_SIZE];
            FileInputStream in = new FileInputStream(file);
            try
            {
                int n = in.read(buffer);
                while (-1 != n)
                {
                    _digester.update(buffer, 0, n);
                    if (isCancelled())
                        return false; //------------------------------------------->>
                    bytesRead += n;
                    // The read-back maps to 0.5 through 1.0, e.g. half the file read gives 0.75.
                    double percent = (double)bytesRead/fileLength/2.0 + 0.5;
                    _propertyMgr.firePropertyChange("percent_complete", 
                                                    previousPercent, percent);
                    previousPercent = percent;
                    n = in.read(buffer);
                }
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception ex) {}
            }

            byte[] digest2 = _digester.digest();
            // A mismatch keeps the file and returns false.
            if (!Arrays.equals(digest, digest2))
            {
                LOG.warning("File contents were not verified");
                return false; //---------------------------------------------------->>
            }
        }
        finally
        {
            try
            {
                raf.close();
            }
            catch (Exception ex) {}
        }

        try
        {
            if (!file.delete())
            {
                return false; //-------------------------------------------------->>
            }

            LOG.info("Securely erased " + file);
            return true;
        }
        catch (Exception ex)
        {
            // An exception from delete, such as a SecurityException, also yields false.
            return false;
        }
    }
}
