/*
 * Passes reads through from the wrapped stream and, while enabled, feeds each byte returned by
 * read into a javax.crypto.Mac, so after the data is consumed the Mac covers exactly those bytes.
 * This class never calls doFinal, and setMac can swap the Mac between reads.
 */
package landelia.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.crypto.Mac;

public class MacInputStream
    extends FilterInputStream
{
    private Mac _mac;
    private boolean _enabled;
    
    public static final Logger LOG = Logger.getLogger("landelia.io.MacInputStream");

    public MacInputStream(InputStream is, Mac mac) 
    {
        super(is);
        if (null == mac)
            throw new NullPointerException();
        _mac = mac;
        _enabled = true;
    }

    @Override
    public int read(byte[] b, int offset, int len) 
        throws IOException 
    {
        int bytes = in.read(b, offset, len);
        // Only the count returned is fed, so a short read feeds just those bytes and end of stream
        // (-1) feeds none.
        if (_enabled && bytes > 0)
            _mac.update(b, offset, bytes);
        return bytes;
    }

    @Override
    public int read(byte[] b) 
        throws IOException 
    {
        // Routes through the ranged read so the Mac is fed in one place.
        return read(b, 0, b.length);
    }

    @Override
    public int read() 
        throws IOException 
    {
        int bite = in.read();
        if (_enabled && -1 != bite)
            _mac.update((byte)bite);
        return bite;
    }

    /**
     * @return the Mac
     */
    public Mac getMac() 
    {
        return _mac;
    }

    /**
     * @param mac the Mac to set
     */
    public void setMac(Mac mac) 
    {
        if (null == mac)
            throw new NullPointerException();
        this._mac = mac;
    }
    
    /**
     * While disabled, bytes still pass through but are not fed to the Mac; re-enabling resumes
     * with the next byte read.
     */
    public void enable(boolean flag)
    {
        this._enabled = flag;
    }
}
