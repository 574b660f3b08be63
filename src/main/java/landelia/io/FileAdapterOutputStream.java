package landelia.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The FileAdapterOutputStream class presents a <code>RandomAccessFile</code> as
 * an OutputStream. Closing this stream does not close the underlying file.
 */
class FileAdapterOutputStream extends OutputStream {

  /**
   * {@link #_rfile <b>_rfile</b>} is the random access file being used.
   */
  private RandomAccessFile _rfile = null;

  /**
   * @param file is the random access file being used.
   */
  public FileAdapterOutputStream(RandomAccessFile file) {
    // Writes go to the file's current pointer, which it shares with any other user of the same
    // RandomAccessFile.
    _rfile = file;
  }

  /**
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(int b) throws IOException {
    _rfile.write(b);
  }

  /**
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write(byte[] b) throws IOException {
    _rfile.write(b);
  }

  /**
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    // There is no closed flag, so writes still succeed after close.
    _rfile.write(buf, off, len);
  }

  /**
   * Does nothing; the underlying file is left open.
   * 
   * @see java.io.OutputStream#close()
   */
  @Override
  public void close() {
  }
}
