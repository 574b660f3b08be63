/*
 * Forwards writes to the wrapped stream but ignores close(). That also skips the flush
 * FilterOutputStream.close would do, so the wrapped stream stays open and is flushed only by an
 * explicit flush().
 */
package landelia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NonClosingOutputStream
    extends FilterOutputStream
{

    public NonClosingOutputStream(OutputStream os) 
    {
        super(os);
    }

    @Override
    public void close() 
        throws IOException 
    {
        // no op
    }

    @Override
    public void write(byte[] b) 
        throws IOException 
    {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int offset, int len) 
        throws IOException 
    {
        out.write(b, offset, len);
    }

}
