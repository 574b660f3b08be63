package landelia.util;

/**
 * String helpers for hex digests, readable file sizes and joined lists.
 */
public class StringUtils {

    private static final String[] BINARY_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    /**
     * Returns the bytes as two lower-case hex digits each, with no separators.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask maps each byte to 0 to 255, so byte -1 gives "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Returns the bytes as a bracketed, comma-separated list of hex values, for logs.
     */
    public static String toHexArrayString(byte[] bytes) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            builder.append(i == 0 ? "" : ", ").append(String.format("0x%02x", bytes[i] & 0xff));
        }
        return builder.append("]").toString();
    }

    /**
     * Returns a size in bytes as a readable figure in binary units, such as "1.5 MiB".
     */
    public static String getBinarySizeString(long size) {
        int unit = 0;
        double value = size;
        // Stops at EiB, so Long.MAX_VALUE prints as "8.0 EiB"; negative sizes stay in bytes.
        while (value >= 1024 && unit < BINARY_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Example: 1536 gives "1.5 KiB" and 1023 gives "1023 B"; the decimal mark follows the
        // default locale.
        return unit == 0 ? size + " B" : String.format("%.1f %s", value, BINARY_UNITS[unit]);
    }

    /**
     * Joins the parts with the separator; a null array gives an empty string.
     */
    public static String join(String[] parts, String separator) {
        return parts == null ? "" : String.join(separator, parts);
    }
}
