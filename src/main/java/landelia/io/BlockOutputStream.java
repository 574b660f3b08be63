package landelia.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * The BlockOutputStream must initially be initialized with a OutputStream and
 * is capable of writing the OutputStream into blocks as it is being handled.
 * <p>
 * When data is written to this class it writes out blocks of data using the
 * size that it was created with.
 * <p>
 * The following diagram shows how a block sizes the data:
 * <PRE>
 *  +---------+---------+---------+---------+---------+
 *  | 2 Max   | 2 Block | M block | 2 block | N block |
 *  | Block   | Size    | Data    | size    | Data    |
 *  | Size    |         |         |         |         |
 *  +---------+---------+---------+---------+---------+
 * </PRE>
 */
public class BlockOutputStream extends FilterOutputStream {

  /**
   * {@link #blockSize <b>blockSize</b>} is the size of the fixed block.
   */
  private int blockSize = 0;

  /**
   * {@link #initialBlockSizeWritten <b>initialBlockSizeWritten</b>} is true
   * once the maximum block size header has been written.
   */
  private boolean initialBlockSizeWritten = false;

  /**
   * {@link #blockPos <b>blockPos</b>} is the number of bytes held in
   * {@link #blockBuf <b>blockBuf</b>}.
   */
  private int blockPos = 0;

  /**
   * {@link #blockBuf <b>blockBuf</b>} buffers the current, not yet written,
   * block.
   */
  private byte[] blockBuf = null;

  /**
   * Starts true and becomes false only once the constructor has run.
   */
  private boolean closed = true;

  private DataWriter dataWriter = null;

  public final static Logger LOG = Logger
          .getLogger("landelia.io.BlockOutputStream");

  /**
   * Creates a BlockOutputStream using the <code>OutputStream</code> passed.
   * 
   * @param out <code>OutputStream</code> to write the blocks to.
   * @param size <code>int</code> representing the block size.
   * @throws IllegalArgumentException occurs if the size is not between 1 and
   * 65,535.
   */
  public BlockOutputStream(OutputStream out, int size)
          throws IllegalArgumentException {
    super(out);
    closed = false;

    // The size must fit the two-byte length header that precedes every block.
    if (size > 0 && size <= 65535) {
      blockSize = size;
    } else {
      throw new IllegalArgumentException(
              "Unable to open BlockOutputStream with block size: " + size
                      + ". Value must be between 0 and 65,535.");
    }
    blockBuf = new byte[blockSize];
    initialBlockSizeWritten = false;
    dataWriter = new DataWriter();

    LOG.finer("Initalized BlockOutputStream with " + blockSize
            + " byte blocks");
  }

  /**
   * Writes data to the internal buffer. Each time a buffer of size equal to the
   * block size is filled, the block is written out, preceded by its size, and
   * the buffer cleared.
   * 
   * @param buf is a <code>byte[]</code> holding the data to write.
   * @param off is an <code>int</code>
   * @param len is an <code>int</code> representing the length
   * @throws IOException occurs if there is trouble writing or the stream is
   * closed.
   * @see java.io.FilterOutputStream#write(byte[], int, int)
   */
  @Override
  public void write(byte[] buf, int off, int len) throws IOException {

    // A zero-length write returns before the header is written, even on a closed stream.
    if (len == 0) {
      return;
    }
    if (isClosed()) {
      throw new IOException(
              "Unable to access file. Stream was closed before expected.");
    }
    // The maximum block size header is written lazily, so a stream that is never written to gets
    // none.
    if (!initialBlockSizeWritten) {
      dataWriter.writeShort(out, blockSize);
      initialBlockSizeWritten = true;
    }

    // A write that exactly fills the remaining space is flushed at once as a full block rather
    // than kept in the buffer.
    int bytesRemaining = blockSize - blockPos;
    if (len < bytesRemaining) {
      System.arraycopy(buf, off, blockBuf, blockPos, len);
      blockPos += len;
    } else {
      // Writes the buffered part followed by bytesRemaining bytes of the caller's data as one full
      // block. For example blockSize 10, 4 buffered, a write of 25 gives a block of 4+6, one block
      // of 10, and 9 left buffered.
      dataWriter.writeShort(out, blockSize);
      out.write(blockBuf, 0, blockPos);
      blockPos = 0;
      LOG.finest("wrote a block of " + blockSize + " bytes");

      out.write(buf, off, bytesRemaining);
      len = len - bytesRemaining;
      off = off + bytesRemaining;
      // Whole blocks are copied straight from the caller's array without passing through blockBuf.
      int numberOfBlocks = (len / blockSize);
      int remainingBytes = (len % blockSize);
      for (int i = 0; i < numberOfBlocks; i++) {
        dataWriter.writeShort(out, blockSize);
        out.write(buf, off, blockSize);
        LOG.finest("wrote a block of " + blockSize + " bytes");
        off = off + blockSize;
      }

      if (remainingBytes > 0) {
        System.arraycopy(buf, off, blockBuf, 0, remainingBytes);
        blockPos = remainingBytes;
      }
    }
  }

  /**
   * Writes the <code>byte[]</code> passed as an argument to the
   * <code>write(byte,int,int)</code> method as and returns.
   * 
   * 
   * @param b <code>byte</code> array to be written.
   * @throws IOException if there is trouble writing.
   * @see java.io.FilterOutputStream#write(byte[])
   */
  @Override
  public void write(byte[] b) throws IOException {
    this.write(b, 0, b.length);
  }

  /**
   * Writes a single <code>byte</code> into the current block, writing the
   * block out once it is full.
   * 
   * @param b is an <code>int</code> representing the new value to be appended.
   * @throws IOException if there is a problem while writing to the file.
   * @see java.io.FilterOutputStream#write(int)
   */
  @Override
  public void write(int b) throws IOException {
    if (isClosed()) {
      throw new IOException(
              "Unable to access file. Stream was closed before expected.");
    }
    if (!initialBlockSizeWritten) {
      dataWriter.writeShort(out, blockSize);
      initialBlockSizeWritten = true;
    }

    // blockPos stays below blockSize between calls because a full buffer is always flushed right
    // away.
    blockBuf[blockPos++] = (byte) b;
    if (blockPos == blockSize) {
      dataWriter.writeShort(out, blockSize);
      out.write(blockBuf, 0, blockSize);
      LOG.finest("wrote a block of " + blockSize + " bytes");
      blockPos = 0;
    }
  }

  /**
   * Writes to the underlying stream the current block as the last block,
   * preceded by its size, and closes the underlying stream. If no data is
   * buffered only a zero block size is written.
   * 
   * @throws IOException if there is an error.
   * @see java.io.FilterOutputStream#close()
   */
  @Override
  public void close() throws IOException {

    if (closed) {
      return;
    }
    // The final length is always below blockSize, which is how the reader knows it is the last
    // block; zero means no data remains.
    dataWriter.writeShort(out, blockPos);
    if (blockPos > 0) {
      out.write(blockBuf, 0, blockPos);
      LOG.finest("wrote a block of " + blockPos + " bytes");
    }
    closed = true;
    super.close();
  }

  /**
   * Determines if this stream has been closed.
   * 
   * @return <code>boolean</code> indicating if the stream has been closed.
   * @throws IOException declared but not thrown.
   */
  public final boolean isClosed() throws IOException {
    // Declared to throw IOException though it never does, so callers must still handle it.
    return closed;
  }

  /**
   * Retrieves blockSize.
   * 
   * @return <code>int</code>
   */
  public int getBlockSize() {
    return blockSize;
  }
}
