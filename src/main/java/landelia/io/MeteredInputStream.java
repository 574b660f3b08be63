package landelia.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Limits reads from the wrapped stream to size bytes and never reads past that length.
 */
public class MeteredInputStream
    extends InputStream
{
    private long _size;
    private long _remaining;
    private InputStream _stream;
    private boolean _closed;
    
    public MeteredInputStream(InputStream is, long size) 
    {
        super();
        if (null == is)
            throw new NullPointerException();
        _stream = is;
        _size = size;
        _remaining = size;
        _closed = false;
    }

    /**
     * @return the size
     */
    public long size() 
    {
        return _size;
    }

    @Override
    public int available() 
    {
        if (_closed)
            return 0;
        // Clamped because available returns an int while the remaining count is a long.
        if (_remaining > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return (int)_remaining;
    }

    @Override
    public void close() 
        throws IOException 
    {
        if (_closed)
            return;
        // Closing skips the rest of the segment but does not close the wrapped stream, so the next
        // data lines up there. skipNBytes repeats the skip until the whole rest is consumed.
        skipNBytes(_remaining);
        _stream = null;
        _closed = true;
    }

    @Override
    public int read() 
        throws IOException 
    {
        if (_closed)
            throw new IOException("Stream is closed");
        // End of segment is reported as -1 even when the wrapped stream has more data.
        if (0 == _remaining)
            return -1;
        int d = _stream.read();
        if (-1 != d)
            _remaining--;
        return d;
    }

    @Override
    public int read(byte[] b, int off, int len) 
        throws IOException 
    {
        if (_closed)
            throw new IOException("Stream is closed");
        if (0 == _remaining)
            return -1;
        // Caps the request at the bytes left, e.g. len 1024 with 100 remaining reads at most 100.
        int readLen = len > _remaining? (int)_remaining: len;
        int d = _stream.read(b, off, readLen);
        // A -1 from the wrapped stream is not counted, so an early end of stream leaves the
        // unread rest in _remaining.
        if (d > 0)
            _remaining -= d;
        return d;
    }

    @Override
    public int read(byte[] b) 
        throws IOException 
    {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) 
        throws IOException 
    {
        if (_closed)
            throw new IOException("Stream is closed");
        // Never skips past the segment boundary.
        long skipLen = n > _remaining? _remaining: n;
        long d = _stream.skip(skipLen);
        _remaining -= d;
        return d;
    }
    
}
