package landelia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The FileAdapterInputStream class presents a <code>RandomAccessFile</code> as
 * an InputStream. Closing this stream does not close the underlying file.
 */
public class FileAdapterInputStream extends InputStream {

  /**
   * {@link #_rfile <b>_rfile</b>} is the random access file being used.
   */
  private RandomAccessFile _rfile = null;

  /**
   * {@link #_closed <b>_closed</b>} indicates if the stream has been closed.
   */
  private boolean _closed = false;

  /**
   * @param file is the random access file being used.
   */
  public FileAdapterInputStream(RandomAccessFile file) {
    _rfile = file;
    _closed = false;
  }

  /**
   * Marks this input stream as closed. The underlying file is left open.
   * 
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() {
    // Only sets the flag, so the owner of the RandomAccessFile must still close it.
    _closed = true;
  }

  /**
   * Returns the number of bytes between the current location of the file
   * pointer and the file length, capped at <code>Integer.MAX_VALUE</code>.
   * 
   * @return the number of bytes that can be read from this input stream without
   * blocking.
   * @exception IOException if an I/O error occurs or the stream is closed.
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {

    if (_closed)
      throw new IOException("Stream is closed");

    // Measured from the shared file pointer, so any other use of the same file changes the result.
    long bytesAvailable = _rfile.length() - _rfile.getFilePointer();

    // Capped because files larger than 2 GiB would overflow an int.
    return bytesAvailable > (long) Integer.MAX_VALUE ? Integer.MAX_VALUE
            : (int) bytesAvailable;
  }

  /**
   * Reads the next byte of data from the file. The value byte is returned as an
   * <code>int</code> in the range <code>0</code> to <code>255</code>. If the
   * end of the file has been reached, the value <code>-1</code> is returned.
   * 
   * @return the next byte of data, or <code>-1</code> if the end of the stream
   * is reached.
   * @exception IOException if an I/O error occurs or the stream is closed.
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {

    if (_closed)
      throw new IOException("Stream is closed");

    return _rfile.read();
  }

  /**
   * Reads up to <code>b.length</code> bytes from the file into the buffer array
   * <code>b</code>.
   * 
   * @param b the buffer into which the data is read.
   * @return the total number of bytes read into the buffer, or <code>-1</code>
   * is there is no more data because the end of the stream has been reached.
   * @exception IOException if an I/O error occurs or the stream is closed.
   * @see java.io.InputStream#read(byte[])
   */
  @Override
  public int read(byte[] b) throws IOException {

    if (_closed)
      throw new IOException("Stream is closed");

    return _rfile.read(b);
  }

  /**
   * Reads up to <code>len</code> bytes of data from the file into an array of
   * bytes, starting at <code>buf[off]</code>.
   * 
   * @param buf the buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the maximum number of bytes read.
   * @return the total number of bytes read into the buffer, or <code>-1</code>
   * is there is no more data because the end of the stream has been reached.
   * @exception IOException if an I/O error occurs or the stream is closed.
   * @see java.io.InputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] buf, int off, int len) throws IOException {

    if (_closed)
      throw new IOException("Stream is closed");

    return _rfile.read(buf, off, len);
  }

  /**
   * Moves the file pointer by <code>n</code> bytes. The move is limited so that
   * it does not go past the end of the file; a negative <code>n</code> moves
   * the file pointer backwards.
   * 
   * @param n the number of bytes to be skipped.
   * @return the actual number of bytes skipped.
   * @exception IOException if an I/O error occurs or the stream is closed.
   * @see RandomAccessFile#seek(long)
   * @see java.io.InputStream#skip(long)
   */
  @Override
  public long skip(long n) throws IOException {

    if (_closed)
      throw new IOException("Stream is closed");

    long currPosition = _rfile.getFilePointer();

    // Clipped at end of file, so the return value can be smaller than n. A negative n is not
    // clipped and moves backwards, and a pointer already past the end gives a negative result.
    if (currPosition + n > _rfile.length())
      n = _rfile.length() - currPosition;

    _rfile.seek(currPosition + n);

    return n;
  }
}
