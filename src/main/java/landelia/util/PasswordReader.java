package landelia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class PasswordReader {
    /**
     * Read a password from the stream while masking the typed characters on
     * the console. Printing to System.out isn't the most secure.
     *
     * @param in the InputStream
     * @param prompt the prompt displayed to the user
     * @return the char[] of the password (no string to avoid ends up in the String pool),
     *         or null if nothing was entered
     * @throws IOException any exception reading from the InputStream
     */
    public static final char[] getPassword(InputStream in, String prompt) throws IOException {
        return getPasswordImpl(in, prompt, false);
    }

    /**
     * Reads a password in the same way as getPassword.
     *
     * @param in InputStream
     * @param prompt the prompt displayed to the user
     * @return char[] the password, or null if nothing was entered
     * @throws IOException any exception reading from the InputStream
     */
    public static final char[] getVerifiedPassword(InputStream in, String prompt) throws IOException {
        return getPasswordImpl(in, prompt, true);
    }

    private static final char[] getPasswordImpl(InputStream in, String prompt, boolean prompt2) throws IOException {
        //Overwrite the typed characters on the console while the line is read
        MaskingThread maskingThread = new MaskingThread(prompt);
        // MaskingThread runs here only as a Runnable on a new thread. stopMasking must be called
        // on maskingThread, not on thread.
        Thread thread = new Thread(maskingThread);
        thread.start();
        // The buffer grows in steps of 128 chars. lineLen counts the free slots left.
        char[] line = new char[128];
        char[] lineCopy = line;
        int lineLen = lineCopy.length;
        int i = 0;
        try {
            loop:
            while (true) {
                int c;
                switch (c = in.read()) {
                    case -1: // end of stream
                    case '\n': // normal end of a line
                        break loop;
                    // CR then LF, or CR at end of stream, ends the line. CR followed by any other byte
                    // pushes that byte back and falls through, so the CR itself is stored as a
                    // password char.
                    case '\r': // possible end of a line
                        int c2 = in.read();
                        if ((c2 != '\n') && (c2 != -1)) {
                            if (!(in instanceof PushbackInputStream)) {
                                in = new PushbackInputStream(in);
                            }
                            ((PushbackInputStream) in).unread(c2);
                        } else {
                            break loop;
                        }
                    default:
                        // Worked example: after 128 chars, the 129th makes lineLen -1. The new array
                        // has 256 slots and lineLen becomes 256-128-1=127, leaving room for the char
                        // stored next.
                        if (--lineLen < 0) { // have to grow the array
                            lineCopy = new char[i + 128];
                            lineLen = lineCopy.length - i - 1;
                            System.arraycopy(line, 0, lineCopy, 0, i);
                            //Persist only a trickle in any memory
                            Arrays.fill(line, ' ');
                            line = lineCopy;
                        }
                        lineCopy[i++] = (char) c; // copy the char that was read
                        break;
                }
            }
        } finally {
            //stop masking
            maskingThread.stopMasking();
        }

        // An empty line, or end of stream before any char, returns null rather than an empty
        // array.
        if (i == 0) {
            return null;
        }
        // The result is trimmed to the exact length and the working buffer is blanked. Callers
        // should blank the returned array after use.
        char[] realLine = new char[i];
        System.arraycopy(lineCopy, 0, realLine, 0, i);
        Arrays.fill(lineCopy, ' ');
        return (realLine);
    }

    static class MaskingThread extends Thread {

        /**
         * True means keep masking. It is volatile so the write from stopMasking on the reading
         * thread reaches the masking loop.
         */
        private volatile boolean stop;
        private char echochar = ' ';

        /**
         *@param prompt The prompt displayed to the user
         */
        public MaskingThread(String prompt) {
            stop = true;
            System.out.print(prompt);
        }

        @Override
        public void run() {
            int priority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                while (stop) {
                    // About every millisecond this backspaces and overprints the last typed char.
                    System.out.print("\b" + echochar);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException iex) {
                        // The interrupt flag is restored and masking ends at once.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            } finally { // restore the original priority
                Thread.currentThread().setPriority(priority);
            }
        }

        /**
         * Stop the masking thread
         */
        public void stopMasking() {
            // This returns without waiting, so one more mask may print after it.
            this.stop = false;
        }
    }
}
