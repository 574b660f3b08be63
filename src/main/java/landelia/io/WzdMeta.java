package landelia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Descriptive metadata of an encrypted file: title, author, subject, keywords and comments,
 * field ids 1 to 5. It is stored in the clear file header as a list of fields, each
 * <code>u8 id, u16 length, UTF-8 bytes</code>, ended by the byte 0xFF. Null or empty values are
 * not stored.
 */
public class WzdMeta
{
    private static final String[] NAMES = { "title", "author", "subject", "keywords", "comments" };

    private String[] _fields = new String[NAMES.length];

    public WzdMeta(String title, String author, String subject, String keywords, String comments)
    {
        String[] values = { title, author, subject, keywords, comments };
        for (int i = 0; i < values.length; i++)
        {
            // Empty strings are kept as absent, so toByteArray writes only fields that have text.
            if (null != values[i] && values[i].length() > 0)
                _fields[i] = values[i];
        }
    }

    /**
     * Rebuilds the metadata from the bytes written by {@link #toByteArray()}.
     */
    static WzdMeta fromByteArray(byte[] data) throws IOException
    {
        WzdMeta meta = new WzdMeta(null, null, null, null, null);
        DataReader reader = new DataReader();
        InputStream in = new ByteArrayInputStream(data);
        int id;
        // The mask makes the terminator compare as unsigned. The -1 written by toByteArray reads
        // back as 0xFF.
        while (0xFF != (id = reader.readByte(in) & 0xFF))
        {
            byte[] value = new byte[reader.readUnsignedShort(in)];
            reader.readBuf(in, value);
            // Ids outside 1 to 5 are rejected. A repeated id overwrites the earlier value, and an
            // empty value read here is kept as empty, not null.
            if (id < 1 || id > NAMES.length)
                throw new WzdException("Invalid metadata field " + id);
            meta._fields[id - 1] = new String(value, StandardCharsets.UTF_8);
        }
        return meta;
    }

    public byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter();
        for (int i = 0; i < _fields.length; i++)
        {
            if (null == _fields[i])
                continue;
            byte[] value = _fields[i].getBytes(StandardCharsets.UTF_8);
            writer.writeByte(out, i + 1);
            // The reader takes this length as unsigned 16 bits, so a value can be at most 65535
            // UTF-8 bytes.
            writer.writeShort(out, value.length);
            writer.writeBuf(out, value);
        }
        // -1 becomes the 0xFF end marker.
        writer.writeByte(out, -1);
        return out.toByteArray();
    }

    /**
     * @return the number of fields present
     */
    public int length()
    {
        int count = 0;
        for (String field : _fields)
        {
            if (null != field)
                count++;
        }
        return count;
    }

    /**
     * @param field the field id, 1 (title) to 5 (comments)
     * @return the value, or null when the field is absent
     */
    public String get(byte field)
    {
        if (field < 1 || field > _fields.length)
            return null;
        return _fields[field - 1];
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder("WzdMeta[");
        for (int i = 0; i < _fields.length; i++)
        {
            if (null == _fields[i])
                continue;
            // "WzdMeta[" has 8 characters, so a longer builder means a field is already listed and
            // needs a separator.
            if (str.length() > 8)
                str.append(", ");
            str.append(NAMES[i]).append("=\"").append(_fields[i]).append('"');
        }
        return str.append(']').toString();
    }
}
