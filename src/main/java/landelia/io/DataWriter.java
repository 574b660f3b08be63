/*
 * Encodes integers big-endian, high byte first, in the layout DataReader decodes, writing to the
 * stream given to each call.
 */
package landelia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides methods for writing data streams and converting data into specific
 * Java types.
 */
public class DataWriter {

  /**
   * {@link #_intBuf <b>_intBuf</b>} a buffer used in this writer.
   */
  private byte[] _intBuf = new byte[8];

  public final void writeBuf(OutputStream out, byte[] buf) throws IOException {
    out.write(buf);
  }

  public final void writeBuf(OutputStream out, byte[] buf, int len)
          throws IOException {
    out.write(buf, 0, len);
  }

  /**
   * The eight bytes are staged in the per-instance buffer so the stream gets one write call
   * instead of eight.
   */
  public final void writeLong(OutputStream out, long val) throws IOException {
    _intBuf[0] = (byte) (255 & (val >> 56));
    _intBuf[1] = (byte) (255 & (val >> 48));
    _intBuf[2] = (byte) (255 & (val >> 40));
    _intBuf[3] = (byte) (255 & (val >> 32));
    _intBuf[4] = (byte) (255 & (val >> 24));
    _intBuf[5] = (byte) (255 & (val >> 16));
    _intBuf[6] = (byte) (255 & (val >> 8));
    _intBuf[7] = (byte) (255 & (val >> 0));
    out.write(_intBuf, 0, 8);
  }

  public final void writeInt(OutputStream out, int val) throws IOException {
    out.write(255 & (val >> 24));
    out.write(255 & (val >> 16));
    out.write(255 & (val >> 8));
    out.write(255 & (val >> 0));
  }

  public final void writeShort(OutputStream out, int val) throws IOException {
    // Only values above 65535 are rejected; negatives pass and keep their low 16 bits, so -1 is
    // written as 0xFF 0xFF.
    if (val > 65535) {
      throw new IllegalArgumentException();
    }
    out.write((255 & val >> 8));
    out.write((255 & val >> 0));
  }

  public final void writeByte(OutputStream out, int val) throws IOException {
    // Likewise only values above 255 are rejected; write(int) keeps the low eight bits, so -1
    // becomes 0xFF.
    if (val > 255) {
      throw new IllegalArgumentException();
    }
    out.write(val);
  }
}
