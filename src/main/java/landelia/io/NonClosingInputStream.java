/*
 * Forwards reads to the wrapped stream but ignores close(), so code that closes this wrapper
 * leaves the underlying stream open for later reads.
 */
package landelia.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NonClosingInputStream
    extends FilterInputStream
{
    public NonClosingInputStream(InputStream is) 
    {
        super(is);
    }

    @Override
    public int read(byte[] b, int offset, int len) 
        throws IOException 
    {
        return in.read(b, offset, len);
    }

    @Override
    public int read(byte[] b) 
        throws IOException 
    {
        return in.read(b);
    }

    @Override
    public int read() 
        throws IOException 
    {
        return in.read();
    }

    @Override
    public void close() 
        throws IOException 
    {
        // no op
    }
    
}
