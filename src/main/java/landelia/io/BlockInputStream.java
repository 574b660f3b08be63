package landelia.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * The BlockInputStream wraps an InputStream. When data is read it verifies
 * that the block length is properly formatted and that the stream is not
 * closed before expected.
 */
public class BlockInputStream extends FilterInputStream {

  /**
   * {@link #blockSize <b>blockSize</b>} is the size of the fixed block.
   */
  private int blockSize = -1;

  /**
   * {@link #blockRemaining <b>blockRemaining</b>} is the number of bytes left
   * in the current block.
   */
  private int blockRemaining = 0;

  /**
   * {@link #empty <b>empty</b>} is true once the end of the block data has been
   * reached.
   */
  private boolean empty = false;

  /**
   * {@link #lastBlock <b>lastBlock</b>} is true if this is the last block in
   * the stream. The last block does not need to be a size of
   * {@link #blockSize <b>blockSize</b>} which is the maximum block size. This
   * is the normal case and reflects that the file size may not be an exact
   * multiple of the block size.
   */
  private boolean lastBlock = false;

  private boolean closed = false;

  private DataReader dataReader = null;

  public final static Logger LOG = Logger
          .getLogger("landelia.io.BlockInputStream");

  /**
   * Creates a BlockInputStream using the InputStream passed. The first two
   * bytes are read from the stream as the maximum block size.
   * 
   * @param in is a <code>InputStream</code> to read blocks from.
   * @throws IOException occurs if there is trouble reading it.
   */
  public BlockInputStream(InputStream in) throws IOException {
    // The two-byte maximum block size header is consumed here, so construction itself blocks on or
    // fails with the source stream.
    super(in);
    dataReader = new DataReader();
    blockSize = dataReader.readUnsignedShort(in);
    LOG.finer("initalized stream with " + blockSize + " byte blocks");
  }

  /**
   * Determines if the if the underlying source stream has been closed.
   * 
   * @throws IOException if the source stream has been closed.
   */
  private final void ensureOpen() throws IOException {
    if (closed)
      throw new IOException(
              "Unable to access file. Stream was closed before expected.");
  }

  /**
   * Fill the given buffer with bytes from the block stream, reading the block
   * length headers as needed.
   * <p>
   * Reading continues until one of the following conditions becomes true:
   * <ul>
   * 
   * <li>The specified number of bytes have been read,
   * 
   * <li>The end of the block data has been reached, or
   * 
   * <li>The <code>read</code> method of the underlying stream returns fewer
   * bytes than requested.
   * 
   * </ul>
   * If the block data was already at its end this method returns
   * <code>-1</code>. Otherwise this method returns the number of bytes actually
   * read.
   * 
   * @param buf is a <code>byte[]</code> to store the data into.
   * @param offset is an <code>int</code>
   * @param len is an <code>int</code> representing the length
   * @return <code>int</code>
   * @throws IOException occurs if there is trouble reading or the file is not
   * properly formatted.
   * @see java.io.FilterInputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] buf, int offset, int len) throws IOException {
    ensureOpen();

    if (empty) {
      return -1;
    }

    // Holds the requested length so the bytes actually read can be computed as the request minus
    // what is still unread.
    int totalBytesRead = len;
    int bytesRead = 0;
    int bytesToRead = 0;

    // Each block starts with a two-byte length; a length below blockSize marks the final block,
    // and a length of zero ends the data.
    while (!empty && len > 0) {
      if (blockRemaining > 0) {
        bytesToRead = len > blockRemaining ? blockRemaining : len;
      } else {
        // Reached only on the first read, when no block header has been consumed yet.
        blockRemaining = dataReader.readUnsignedShort(this.in);
        if (blockRemaining < blockSize) {
          lastBlock = true;
        }
        // A length above the maximum from the stream header means a corrupt or foreign file.
        if (blockRemaining > blockSize) {
          throw new WzdException(
                  "File has incorrect file format. Size of block larger than maximum block size: "
                          + blockRemaining);
        }

        bytesToRead = len > blockRemaining ? blockRemaining : len;
      }
      bytesRead = in.read(buf, offset, bytesToRead);
      if (bytesRead == -1) {
        throw new EOFException(
                "File has incorrect file format. Unexpected end of file in block");
      }

      blockRemaining -= bytesRead;
      len = len - bytesRead;
      offset = offset + bytesRead;
      // A short read from the source stops here and returns what was read; the caller is expected
      // to call again.
      if (bytesRead < bytesToRead) {
        break;
      }

      // After the final short block nothing more follows, so no further header is read.
      if (lastBlock && blockRemaining == 0) {
        empty = true;
        continue;
      }

      // Reads the next header eagerly so that a zero terminator is seen and the next call returns
      // -1 instead of blocking.
      if (blockRemaining == 0) {
        blockRemaining = dataReader.readUnsignedShort(this.in);
        if (blockRemaining < blockSize) {
          lastBlock = true;
        }
        if (blockRemaining > blockSize) {
          throw new WzdException(
                  "File has incorrect file format. Size of block larger than maximum block size: "
                          + blockRemaining);
        }
        if (blockRemaining == 0) {
          empty = true;
        }
      }
    }

    // For example a request for 100 bytes that ends with 30 unread returns 70.
    return totalBytesRead - len;
  }

  /**
   * Fill the given buffer with bytes from the block stream.
   * <p>
   * This method is passed to the read(byte[] b, int off, int len); method.
   * 
   * @param b is a <code>byte[]</code> to store the data into.
   * @return <code>int</code> total bytes read, or -1 if end-of-file
   * @throws IOException occurs if there is trouble reading and the IO operation
   * doesn't plan for recovery.
   * @see java.io.FilterInputStream#read(byte[])
   */
  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Reads a single byte from the block stream, reading the next block length
   * header when the current block is exhausted.
   * 
   * @return <code>int</code> the byte read, or -1 at the end of the block data
   * @throws IOException occurs if there is trouble reading or the file is not
   * properly formatted.
   * @see java.io.FilterInputStream#read()
   */
  @Override
  public int read() throws IOException {
    ensureOpen();
    if (empty) {
      return -1;
    }

    int singleByte = 0;
    // Same block rules as the array read: the header is read ahead when a block is used up, and a
    // zero length ends the data.
    if (blockRemaining > 0) {
      singleByte = this.in.read();
      if (singleByte == -1) {
        throw new EOFException(
                "File has incorrect file format. Unexpected end of file in block");
      }
      blockRemaining--;

      if ((blockRemaining == 0) && lastBlock) {
        LOG.finest("stream is empty");
        empty = true;
        return singleByte;
      } else if (blockRemaining == 0) {
        blockRemaining = dataReader.readUnsignedShort(this.in);
        LOG.finest("new block with " + blockRemaining + " bytes");
        if (blockRemaining > blockSize) {
          throw new IOException(
                  "File has incorrect file format. Size of block larger than maximum block size: "
                          + blockRemaining);
        }
        if (blockRemaining < blockSize) {
          lastBlock = true;
        }
        if (blockRemaining == 0) {
          empty = true;
        }
      }
    } else {
      blockRemaining = dataReader.readUnsignedShort(this.in);
      LOG.finest("new block with " + blockRemaining + " bytes");
      if (blockRemaining > blockSize) {
        throw new IOException(
                "File has incorrect file format. Size of block larger than maximum block size: "
                        + blockRemaining);
      }
      if (blockRemaining < blockSize) {
        lastBlock = true;
      }
      // A zero-length block right after a full one is the terminator, so the end is reported
      // immediately.
      if (blockRemaining == 0) {
        empty = true;
        return -1;
      }

      singleByte = this.in.read();
      if (singleByte == -1) {
        throw new EOFException(
                "File has incorrect file format. Unexpected end of file in block");
      }
      blockRemaining--;
      if ((blockRemaining == 0) && lastBlock) {
        LOG.finest("stream is empty");
        empty = true;
      }
    }
    return singleByte;
  }

  /**
   * Closes this input stream and releases any system resources associated with
   * the stream.
   * <p>
   * This method marks the stream as closed and closes the underlying stream.
   * 
   * @see java.io.FilterInputStream#close()
   * @throws IOException occurs if there is trouble closing the stream.
   */
  @Override
  public void close() throws IOException {
    // Marks closed first so later reads fail even if closing the source stream throws.
    closed = true;
    super.close();
  }
}
