/*
 * Decodes big-endian signed and unsigned integers from the stream given to each call, throwing
 * EOFException when it ends early; readLong uses one scratch buffer per instance.
 */
package landelia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides methods for reading data streams and converting data into specific
 * Java types.
 */
public class DataReader {

  /**
   * {@link #_intBuf <b>_intBuf</b>} a buffer used in this reader.
   */
  private byte[] _intBuf = new byte[8];

  public final void readBuf(InputStream in, byte[] buf) throws IOException {
    readBuf(in, buf, buf.length);
  }

  /**
   * Loops because read may return fewer bytes than asked; fills buf from index 0 up to len exactly
   * or throws EOFException, leaving bytes already read in place.
   */
  public final void readBuf(InputStream in, byte[] buf, int len)
          throws IOException {
    int n = 0;
    while (n < len) {
      int count = in.read(buf, n, len - n);
      if (count < 0)
        throw new EOFException();
      n += count;
    }
  }

  public final long readLong(InputStream in) throws IOException {
    readBuf(in, _intBuf, 8);
    // Only the first byte stays signed, carrying the sign; the rest are masked with 255 to stop
    // sign extension, so eight 0xFF bytes give -1.
    return (((long) _intBuf[0] << 56) + ((long) (_intBuf[1] & 255) << 48)
            + ((long) (_intBuf[2] & 255) << 40)
            + ((long) (_intBuf[3] & 255) << 32)
            + ((long) (_intBuf[4] & 255) << 24) + ((_intBuf[5] & 255) << 16)
            + ((_intBuf[6] & 255) << 8) + ((_intBuf[7] & 255) << 0));
  }

  public final int readInt(InputStream in) throws IOException {
    int ch1 = in.read();
    int ch2 = in.read();
    int ch3 = in.read();
    int ch4 = in.read();
    // Each read returns 0 to 255 or -1, so the OR is negative only if some byte was missing.
    if ((ch1 | ch2 | ch3 | ch4) < 0)
      throw new EOFException();
    return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
  }

  public final long readUnsignedInt(InputStream in) throws IOException {
    int ch1 = in.read();
    int ch2 = in.read();
    int ch3 = in.read();
    int ch4 = in.read();
    if ((ch1 | ch2 | ch3 | ch4) < 0)
      throw new EOFException();
    // The long cast on the top byte keeps results above 2^31 positive: 0xFF 0xFF 0xFF 0xFF gives
    // 4294967295, not -1.
    return ((long) (ch1 & 0xFF) << 24) | ((ch2 & 0xFF) << 16)
            | ((ch3 & 0xFF) << 8) | (ch4 & 0xFF);
  }

  public final short readShort(InputStream in) throws IOException {
    int ch1 = in.read();
    int ch2 = in.read();
    if ((ch1 | ch2) < 0)
      throw new EOFException();
    return (short) ((ch1 << 8) + (ch2 << 0));
  }

  public final int readUnsignedShort(InputStream in) throws IOException {
    int ch1 = in.read();
    int ch2 = in.read();
    if ((ch1 | ch2) < 0)
      throw new EOFException();
    // Ranges 0 to 65535, e.g. 0x01 0x00 gives 256.
    return (((ch1 & 0xFF) << 8) | (ch2 & 0xFF));
  }

  public final byte readByte(InputStream in) throws IOException {
    int ch = in.read();
    if (ch < 0)
      throw new EOFException();
    return (byte) ch;
  }
}
