/*
 * Copies bytes from an input stream to an output stream through one reused buffer until end of
 * stream, returning the total copied; the two-argument form uses an 8192-byte buffer.
 */
package landelia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static int copy(final InputStream in, final OutputStream out,
        final int bufferSize)
        throws IOException {
        int readCount = 0;
        int bytesRead = 0;
        byte[] buffer = new byte[bufferSize];
        
        // Neither stream is closed or flushed here, so the caller still owns both.
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            readCount += bytesRead;
        }
        
        return readCount;
    }

    public static int copy(final InputStream in, final OutputStream out)
        throws IOException {
        return copy(in, out, 8192);
    }
}
