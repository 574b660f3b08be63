/*
 * Counts the bytes written through to the wrapped stream, readable with bytesWritten(). close()
 * only flushes the wrapped stream and marks this one closed, leaving the wrapped stream open,
 * after which each write method throws IOException.
 */
package landelia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

class MeteredOutputStream
    extends FilterOutputStream
{
    private long _bytesWritten = 0;
    private boolean _closed = false;
    private static final Logger _LOG = 
        Logger.getLogger("landelia.io.MeteredOutputStream");

    public MeteredOutputStream(OutputStream os)
    {
        super(os);
    }

    public long bytesWritten()
    {
        return _bytesWritten;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (_closed)
            throw new IOException("stream is closed");
        out.write(b);
        _bytesWritten++;
    }

    @Override
    public void write(byte[] b, int offset, int len) throws IOException
    {
        if (_closed)
            throw new IOException("stream is closed");
        out.write(b, offset, len);
        // Counted only after the underlying write returns, so a write that throws adds nothing.
        _bytesWritten += len;
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        if (_closed)
            throw new IOException("stream is closed");
        // Writes straight through and counts here; super.write(b) would route through the ranged
        // override and count the bytes twice.
        out.write(b, 0, b.length);
        _bytesWritten += b.length;
    }

    @Override
    public void close()
        throws IOException
    {
        try
        {
            _LOG.fine("flushing output stream " + out);
            out.flush();
        }
        catch (IOException e)
        {
            // A flush failure is only logged, so close still marks the stream closed.
            _LOG.warning("Error flushing stream: " + e);
        }
        _closed = true;
    }
}
