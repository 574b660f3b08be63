package landelia.io;

import landelia.util.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads file entries from the WZD file format written by {@link WzdOutputStream}.
 */
public class WzdInputStream extends InputStream implements WzdConstants {

    /**
     * The stream the entire WZD file is read from.
     */
    private InputStream _baseStream;
    /**
     * The decrypted payload, read through a MAC stream.
     */
    private MacInputStream _payloadStream;
    /**
     * The decrypting stream under the payload stream.
     */
    private CipherInputStream _cipherStream;
    /**
     * The data of the current entry, or null when no entry is open.
     */
    private InputStream _entryStream;
    /**
     * The current entry.
     */
    private WzdEntry _currentEntry;
    /**
     * The number of bytes read from the current entry.
     */
    private long _bytesRead;
    /**
     * The checksum of the bytes read from the current entry.
     */
    private CRC32 _checksum = new CRC32();
    private DataReader _dataReader = new DataReader();
    private int _keyBits;
    private byte[] _salt;
    private int _iterations;
    private WzdMeta _meta;
    /**
     * True once the end of the entries and the MAC have been read.
     */
    private boolean _ended;
    /**
     * True if the MAC read at the end matched the payload.
     */
    private boolean _verified;
    private boolean _closed;
    private byte[] _oneByte = new byte[1];
    public static final Logger LOG = Logger.getLogger("landelia.io.WzdInputStream");

    /**
     * Reads and checks the clear header only, so that {@link #metadata()} is available. The
     * payload cannot be read from a stream made this way.
     *
     * @param in The stream to read from. It is closed if it does not hold a WZD file.
     * @throws IOException if the data is not a WZD file or cannot be read.
     */
    public WzdInputStream(InputStream in) throws IOException {
        // No keys are read here, so _payloadStream stays null and readEntry refuses to run.
        _baseStream = in;
        try {
            readHeader();
        } catch (IOException ex) {
            // The stream is closed only when the header check fails. On success it stays open for
            // the caller.
            in.close();
            throw ex;
        }
    }

    /**
     * Opens a WZD file for reading with a passphrase or, if the passphrase is null or empty, with
     * a key pair.
     *
     * @param in The stream to read from.
     * @param passphrase The passphrase, or null.
     * @param keyPair The key pair used when there is no passphrase.
     * @param jceProvider The name of the JCE provider to use.
     * @param jcaProvider The name of the JCA provider to use.
     * @param pkiProvider The name of the provider that uses the private key.
     * @throws WzdException if the file cannot be read or no key in it matches.
     */
    public WzdInputStream(InputStream in, char[] passphrase, KeyPair keyPair, String jceProvider,
            String jcaProvider, String pkiProvider) throws WzdException {
        _baseStream = in;
        try {
            readHeader();
            // keys[0] is the AES payload key and keys[1] is the HMAC key.
            Key[] keys = readKeys(passphrase, keyPair, jceProvider, jcaProvider, pkiProvider);

            if (TAG_PAYLOAD != _dataReader.readInt(_baseStream)) {
                throw new WzdException("File has incorrect file format. Payload not found.");
            }
            byte[] iv = new byte[_dataReader.readUnsignedShort(_baseStream)];
            _dataReader.readBuf(_baseStream, iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", jceProvider);
            cipher.init(Cipher.DECRYPT_MODE, keys[0], new IvParameterSpec(iv));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keys[1]);

            // The trailer after the payload is read from the base stream, so the cipher stream
            // must not close it.
            BlockInputStream bis = new BlockInputStream(new NonClosingInputStream(_baseStream));
            _cipherStream = new CipherInputStream(bis, cipher);
            _payloadStream = new MacInputStream(_cipherStream, mac);

            int compression = COMPRESS_NONE;
            byte tag;
            // Payload header properties run until PAYLOAD_END. Only the compression tag is used,
            // and other tags are read and skipped.
            while (PAYLOAD_END != (tag = _dataReader.readByte(_payloadStream))) {
                byte[] value = readProperty(_payloadStream);
                if (PAYLOAD_COMPRESS == tag) {
                    compression = value[0];
                }
            }
            // The payload header is not compressed, everything after it is. Both streams feed
            // the one Mac.
            if (COMPRESS_NONE != compression) {
                // From here the MAC takes in the inflated bytes, so it covers plain data, not the
                // compressed form.
                _payloadStream = new MacInputStream(new InflaterInputStream(_cipherStream), mac);
            }
        } catch (WzdException ex) {
            throw ex;
        } catch (IOException ex) {
            String m = "Unable to read file header. " + ex.getMessage();
            LOG.severe(m);
            throw new WzdException(m);
        } catch (GeneralSecurityException ex) {
            String m = "Unable to decrypt file. " + ex.getMessage();
            LOG.severe(m);
            throw new WzdException(m);
        }
    }

    /**
     * Reads the magic number and the clear header properties.
     */
    private void readHeader() throws IOException {
        if (MAGIC != _dataReader.readInt(_baseStream)) {
            throw new WzdException("File is not an encrypted file.");
        }
        if (TAG_HEADER != _dataReader.readInt(_baseStream)) {
            throw new WzdException("File has incorrect file format. Header not found.");
        }
        byte tag;
        // Unknown tags are read and ignored, so newer header properties do not stop the read.
        while (HDR_END != (tag = _dataReader.readByte(_baseStream))) {
            byte[] value = readProperty(_baseStream);
            switch (tag) {
                case HDR_VERSION:
                    // The major version sits in the top 16 bits. For example, 0x00030002 gives 3
                    // and is accepted, while 0x00040000 gives 4 and is rejected.
                    if (3 != (intValue(value) >>> 16)) {
                        throw new WzdException("Unsupported file version.");
                    }
                    break;
                case HDR_KEY_SIZE:
                    _keyBits = intValue(value);
                    break;
                case HDR_SALT:
                    _salt = value;
                    break;
                case HDR_ITER:
                    _iterations = intValue(value);
                    break;
                case HDR_META:
                    _meta = WzdMeta.fromByteArray(value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the key list and unwraps the payload and MAC keys with the passphrase or key pair.
     *
     * @return the payload key and the MAC key
     */
    private Key[] readKeys(char[] passphrase, KeyPair keyPair, String jceProvider,
            String jcaProvider, String pkiProvider) throws IOException, GeneralSecurityException {
        if (TAG_KEYS != _dataReader.readInt(_baseStream)) {
            throw new WzdException("File has incorrect file format. Key list not found.");
        }
        byte type;
        Key key;
        Cipher cipher;
        // A non-empty passphrase wins over a key pair. An empty passphrase falls back to the key
        // pair.
        if (null != passphrase && passphrase.length > 0) {
            type = KEY_PASSPHRASE;
            // The salt, iterations and key size come from the clear header, so readHeader must run
            // first.
            key = CryptoUtils.generatePbkdf2Key(passphrase, _salt, _iterations, _keyBits, "SHA-256", "AES");
            cipher = Cipher.getInstance("AES/ECB/NoPadding", jceProvider);
        } else if (null != keyPair) {
            type = KEY_PUBLIC;
            key = keyPair.getPublic();
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", pkiProvider);
        } else {
            throw new WzdException("No passphrase or key was supplied.");
        }
        // The record id is SHA-256 over the salt followed by the encoded key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256", jcaProvider);
        digest.update(_salt);
        // For a key pair the id comes from the public key's encoding, so a record can be found
        // before the private key is used.
        byte[] id = digest.digest(key.getEncoded());

        Key[] keys = null;
        byte recType;
        // All records are read, even after a match, so the base stream ends up right after
        // KEY_END. The first matching record wins.
        while (KEY_END != (recType = _dataReader.readByte(_baseStream))) {
            byte[] record = new byte[_dataReader.readUnsignedShort(_baseStream)];
            _dataReader.readBuf(_baseStream, record);
            if (null != keys || recType != type
                    || !Arrays.equals(id, Arrays.copyOfRange(record, 0, id.length))) {
                continue;
            }
            // The record body after the id holds the wrapped payload key, then the wrapped MAC
            // key.
            InputStream rec = new ByteArrayInputStream(record, id.length, record.length);
            byte[] wrappedPayloadKey = readProperty(rec);
            byte[] wrappedMacKey = readProperty(rec);
            Key unwrapKey = (KEY_PUBLIC == type) ? keyPair.getPrivate() : key;
            keys = new Key[2];
            // The cipher is initialised again before each unwrap, so each key is unwrapped from a
            // fresh state.
            cipher.init(Cipher.UNWRAP_MODE, unwrapKey);
            keys[0] = cipher.unwrap(wrappedPayloadKey, "AES", Cipher.SECRET_KEY);
            cipher.init(Cipher.UNWRAP_MODE, unwrapKey);
            keys[1] = cipher.unwrap(wrappedMacKey, "HmacSHA256", Cipher.SECRET_KEY);
        }
        if (null == keys) {
            throw new WzdException("The passphrase or key does not open this file.");
        }
        return keys;
    }

    /**
     * Reads the length and body of a property whose tag has been read.
     */
    private byte[] readProperty(InputStream in) throws IOException {
        byte[] value = new byte[_dataReader.readUnsignedShort(in)];
        _dataReader.readBuf(in, value);
        return value;
    }

    /**
     * Reads a big-endian value of up to eight bytes.
     */
    private static long longValue(byte[] value) {
        long val = 0;
        for (byte b : value) {
            // Big-endian. For example, {0x01, 0x02} gives 258. Beyond eight bytes, the leading
            // bytes are shifted out.
            val = (val << 8) | (b & 0xFF);
        }
        return val;
    }

    private static int intValue(byte[] value) {
        // Keeps only the low 32 bits of the value.
        return (int) longValue(value);
    }

    /**
     * @return the metadata in the file header, or null if there is none.
     */
    public WzdMeta metadata() {
        return _meta;
    }

    /**
     * Moves to the next entry. The rest of the current entry is read and its length and checksum
     * are checked. At the end of the entries the MAC is checked.
     *
     * @return the next entry, or null after the last one.
     * @throws WzdException if the file is damaged or altered.
     */
    public WzdEntry nextEntry() throws WzdException {
        WzdEntry entry = readEntry();
        // The call that reaches the end is where a MAC mismatch shows. Later calls return null
        // without checking again.
        if (null == entry && !_verified) {
            throw new WzdException("Verification of file contents failed.");
        }
        return entry;
    }

    /**
     * Reads through the remaining entries, checks the MAC and closes the stream.
     *
     * @return true if the MAC matches.
     * @throws WzdException if the file is damaged.
     */
    public boolean verifyAndClose() throws WzdException {
        // Unlike nextEntry, a MAC mismatch is returned as false, not thrown. The stream is closed
        // on every path.
        try {
            while (null != readEntry()) {
            }
            return _verified;
        } finally {
            try {
                close();
            } catch (IOException ex) {
                LOG.warning("Unable to close stream. " + ex.getMessage());
            }
        }
    }

    private WzdEntry readEntry() throws WzdException {
        if (_ended) {
            return null;
        }
        try {
            ensureOpen();
            if (null == _payloadStream) {
                throw new WzdException("No key was supplied to read the payload.");
            }
            // Drains by reading, so the data passes through the checksum and the MAC.
            byte[] buf = new byte[8192];
            // read calls closeEntry at the entry's end, which clears _entryStream and ends this
            // loop.
            while (null != _entryStream) {
                read(buf, 0, buf.length);
            }

            // After an entry, FILE_END marks the end of all entries. Any other byte is the first
            // property tag of the next entry.
            byte tag = _dataReader.readByte(_payloadStream);
            if (FILE_END == tag) {
                finish();
                return null;
            }
            // An entry without a name or size property keeps null or SIZE_UNKNOWN.
            String name = null;
            long size = SIZE_UNKNOWN;
            int flags = 0;
            do {
                byte[] value = readProperty(_payloadStream);
                switch (tag) {
                    case FILE_NAME:
                        name = new String(value, StandardCharsets.UTF_8);
                        break;
                    case FILE_SIZE:
                        size = longValue(value);
                        break;
                    case FILE_FLAGS:
                        flags = value[0];
                        break;
                    default:
                        break;
                }
            } while (FILE_END != (tag = _dataReader.readByte(_payloadStream)));

            _currentEntry = new WzdEntry(name, size, flags);
            // An entry of unknown size is framed in blocks. A known size is cut off by the metered
            // stream after exactly that many bytes.
            if (SIZE_UNKNOWN == size) {
                _entryStream = new BlockInputStream(new NonClosingInputStream(_payloadStream));
            } else {
                _entryStream = new MeteredInputStream(_payloadStream, size);
            }
            _bytesRead = 0;
            _checksum.reset();
            return _currentEntry;
        } catch (WzdException ex) {
            throw ex;
        } catch (IOException ex) {
            String m = "Unable to read entry. " + ex.getMessage();
            LOG.severe(m);
            throw new WzdException(m);
        }
    }

    /**
     * Reads the length and checksum after the data of the current entry and checks them.
     */
    private void closeEntry() throws IOException {
        _entryStream = null;
        // The trailer is an eight-byte byte count and the low 32 bits of the CRC-32. The cast
        // compares them as signed ints.
        long count = _dataReader.readLong(_payloadStream);
        int crc = _dataReader.readInt(_payloadStream);
        if (count != _bytesRead || crc != (int) _checksum.getValue()) {
            throw new WzdException("Entry " + _currentEntry.name() + " is damaged.");
        }
    }

    /**
     * Reads the end of the payload and the MAC after it.
     */
    private void finish() throws IOException {
        // The MAC covers the payload read so far. Reading the cipher stream to its end takes in
        // the final block and the last block frame, so the MAC follows in the base stream.
        byte[] buf = new byte[512];
        // The cipher stream is read to its end so that the MAC can be read next from the base
        // stream.
        while (-1 != _cipherStream.read(buf)) {
        }
        byte[] macVal = _payloadStream.getMac().doFinal();
        if (TAG_MAC != _dataReader.readInt(_baseStream)) {
            throw new WzdException("File has incorrect file format. MAC not found.");
        }
        byte[] stored = readProperty(_baseStream);
        _verified = MessageDigest.isEqual(macVal, stored);
        _ended = true;
    }

    private void ensureOpen() throws IOException {
        if (_closed) {
            throw new IOException("Stream is closed");
        }
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException {
        ensureOpen();
        if (null == _entryStream) {
            return -1;
        }
        int count = _entryStream.read(buf, offset, len);
        // A read of zero bytes changes neither the count nor the checksum.
        if (count > 0) {
            _checksum.update(buf, offset, count);
            _bytesRead += count;
        } else if (count < 0) {
            closeEntry();
        }
        return count;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    @Override
    public int read() throws IOException {
        int count;
        // A single-byte read must return a byte or -1, so zero-length reads are retried.
        while (0 == (count = read(_oneByte, 0, 1))) {
        }
        return (count < 0) ? -1 : (_oneByte[0] & 0xFF);
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (_closed) {
            return;
        }
        // After close, every read fails in ensureOpen instead of returning -1.
        _closed = true;
        _entryStream = null;
        _baseStream.close();
    }
}
