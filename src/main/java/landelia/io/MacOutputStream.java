/*
 * Writes to the wrapped stream and, while enabled, then feeds the same bytes into a
 * javax.crypto.Mac, so the Mac is updated with exactly what was written.
 */
package landelia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

public class MacOutputStream
    extends FilterOutputStream
{
    private Mac _mac;
    private boolean _enabled;

    public MacOutputStream(OutputStream os, Mac mac) 
    {
        super(os);
        if (null == mac)
            throw new NullPointerException();
        _mac = mac;
        _enabled = true;
    }

    /**
     * Overriding the ranged write sends the block to the wrapped stream in one call rather than
     * through FilterOutputStream's byte-at-a-time default; if that write throws, the Mac is not
     * updated.
     */
    @Override
    public void write(byte[] b, int offset, int len) 
        throws IOException
    {
        out.write(b, offset, len);
        if (_enabled)
            _mac.update(b, offset, len);
    }

    @Override
    public void write(byte[] b) 
        throws IOException
    {
        write(b, 0, b.length);
    }

    @Override
    public void write(int b) 
        throws IOException
    {
        out.write(b);
        // write(int) writes the low eight bits of b, and the cast hands the Mac that same byte.
        if (_enabled)
            _mac.update((byte)b);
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
            throw new IllegalArgumentException();
        this._mac = mac;
    }
    
    public void enable(boolean enabled)
    {
        _enabled = enabled;
    }
}
