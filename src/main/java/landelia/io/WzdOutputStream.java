package landelia.io;

import landelia.util.CryptoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Writes file entries into the WZD file format.
 */
public class  WzdOutputStream extends OutputStream implements WzdConstants {

    /**
     * The main stream that the entire WZD file is written to.
     */
    private OutputStream _baseStream;
    /**
     * The payload stream writes to a MAC stream.
     */
    private MacOutputStream _payloadStream;
    /**
     * The entries written to this stream so far, keyed by name.
     */
    private Map<String, WzdEntry> _entries;
    /**
     * Used to compute checksums as files are written to the WZD file.
     */
    private Checksum _checksum;
    /**
     * The current entry being written.
     */
    private WzdEntry _currentEntry;
    /**
     * The number of bytes written to the current file entry.
     */
    private long _bytesWritten;
    /**
     * Used to write variable length file data to the stream.
     */
    private DataWriter _dataWriter;
    /**
     * The name of the JCA provider to use.
     */
    private String _jcaProvider;
    /**
     * The name of the JCE provider to use.
     */
    private String _jceProvider;
    /**
     * The name of the PKI provider to use.
     */
    private String _pkiProvider;
    /**
     * The compression level to use when writing the WZD file.
     */
    private int _compression;
    /**
     * Stream used to write data in blocks when the length of an entry is
     * unknown.
     */
    private BlockOutputStream _blockStream;
    /**
     * If true, then the current entry has an unknown length and is written
     * in blocks.
     */
    private boolean _blockMode;
    /**
     * A shared byte buffer space.
     */
    private byte[] _intBuf = new byte[8];
    /**
     * A shared random number generator.
     */
    private static SecureRandom _rng;
    /**
     * If this stream is closed.
     */
    private boolean _closed;
    public static final Logger LOG = Logger.getLogger("landelia.io.WzdOutputStream");

    /**
     * Creates a new instance of <code>WzdOutputStream</code> from an existing
     * output stream.
     *
     * @param baseStream The stream to write to.
     * @param meta Optional metadata written to the file header. May be null.
     * @param passphrases The passphrases for the WZD file.
     * @param keys The public keys for the WZD file.
     * @param compression The compression in the WZD file.
     * @param keySize The number of bits in the payload key.
     * @param jceProvider The name of the JCE provider to use.
     * @param jcaProvider The name of the JCA provider to use.
     * @param pkiProvider The name of the PKI provider to use.
     * @throws WzdException
     */
    public WzdOutputStream(OutputStream baseStream, WzdMeta meta, char[][] passphrases, PublicKey[] keys, int compression, int keySize,
            String jceProvider, String jcaProvider, String pkiProvider) throws WzdException {
        _baseStream = baseStream;
        _jcaProvider = jcaProvider;
        _jceProvider = jceProvider;
        _pkiProvider = pkiProvider;
        _compression = compression;
        LOG.finer("using provider " + jceProvider);

        _dataWriter = new DataWriter();

        SecretKey payloadKey;
        SecretKey macKey;
        try {
            payloadKey = generateRandomKey("AES", keySize, _jceProvider);
        } catch (NoSuchAlgorithmException ex) {
            String m = "Unable to generate payload key. AES not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (NoSuchProviderException ex) {
            String m = "Unable to generate payload key. " + _jceProvider + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        try {
            macKey = generateRandomKey("HmacSHA256", DEFAULT_MAC_KEY_SIZE, _jceProvider);
        } catch (NoSuchAlgorithmException ex) {
            String m = "Unable to generate MAC key. HmacSHA256 not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (NoSuchProviderException ex) {
            String m = "Unable to generate MAC key. " + _jceProvider + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        LOG.finer("generated random payload and MAC keys");

        byte[] salt = new byte[32];
        try {
            generateRandomBytes(salt);
        } catch (NoSuchAlgorithmException ex) {
            String prngName = null;
            if ("JsafeJCE".equals(_jcaProvider)) {
                prngName = "FIPS186PRNG";
            } else {
                prngName = "SHA1PRNG";
            }
            String m = "Unable to generate salt. " + prngName + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (NoSuchProviderException ex) {
            String m = "Unable to generate salt. " + _jcaProvider + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        LOG.finer("generated random salt");

        SecretKey[] passphraseKeys = null;
        if (null != passphrases) {
            LOG.finer("passphrases were supplied");
            passphraseKeys = new SecretKey[passphrases.length];

            for (int i = 0; i < passphrases.length; ++i) {
                // Any empty or null passphrase aborts construction before anything is written to
                // the base stream.
                if (passphrases[i] == null || passphrases[i].length == 0) {
                    throw new WzdException("Null or zero length passphrases are not allowed.");
                }

                // PBKDF2 with DEFAULT_KEY_STRETCH_ITER iterations
                try {
                    // Every passphrase uses the same salt and DEFAULT_KEY_STRETCH_ITER iterations.
                    // The header records these values once, and the key list reuses the salt for
                    // its digests.
                    passphraseKeys[i] = CryptoUtils.generatePbkdf2Key(passphrases[i], salt, DEFAULT_KEY_STRETCH_ITER, keySize, "SHA-256", "AES");
                } catch (NoSuchAlgorithmException ex) {
                    String m = "Unable to generate PBKDF2 key from passphrase. SHA-256 not suppported.";
                    LOG.severe(m + " " + ex.getMessage());
                    throw new WzdException(m);
                }
                LOG.finer("generated key from passphrase in " + DEFAULT_KEY_STRETCH_ITER + " iterations");
            }
        }

        try {
            // file magic number
            _dataWriter.writeInt(_baseStream, MAGIC);
            LOG.finer("wrote magic number");
        } catch (IOException ex) {
            String m = "Unable to write magic number to file.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
        try {
            writeHeader(_baseStream, keySize, salt, DEFAULT_KEY_STRETCH_ITER, meta);
        } catch (IOException ex) {
            String m = "Unable to write file header to file.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
        LOG.finer("wrote header");

        try {
            writeKeys(_baseStream, salt, keys, passphraseKeys, payloadKey, macKey, jcaProvider, jceProvider);
        } catch (IOException ex) {
            String m = "Unable to write keys list to file.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
        LOG.finer("wrote keys");

        try {
            // payload tag
            _dataWriter.writeInt(_baseStream, TAG_PAYLOAD);
            LOG.finer("wrote payload header");
        } catch (IOException ex) {
            String m = "Unable to write payload tag to file.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        byte[] iv = new byte[16];
        try {
            generateRandomBytes(iv);
            LOG.finer("generated initialization vector");
        } catch (NoSuchAlgorithmException ex) {
            String prngName = null;
            if ("JsafeJCE".equals(_jcaProvider)) {
                prngName = "FIPS186PRNG";
            } else {
                prngName = "SHA1PRNG";
            }
            String m = "Unable to generate initialization vector. " + prngName + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (NoSuchProviderException ex) {
            String m = "Unable to generate initialization vector. " + _jcaProvider + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            // The IV is stored in the clear before the payload, prefixed by its 16-bit length,
            // which is 16.
            _dataWriter.writeShort(_baseStream, iv.length);
            _dataWriter.writeBuf(_baseStream, iv);
            LOG.finer("wrote IV");
        } catch (IOException ex) {
            String m = "Unable to write initialization vector to file.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", _jceProvider);
        } catch (NoSuchAlgorithmException ex) {
            String m = "Unable to create cipher to encrypt payload. AES/CBC/PKCS5Padding not supported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (NoSuchProviderException ex) {
            String m = "Unable to create cipher to encrypt payload. " + jceProvider + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (NoSuchPaddingException ex) {
            String m = "Unable to create cipher to encrypt payload. AES/CBC/PKCS5Padding not supported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, payloadKey, ivSpec);
        } catch (InvalidKeyException ex) {
            String m = "Unable to initialize cipher to encrypt payload. Invalid payload key.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (InvalidAlgorithmParameterException ex) {
            String m = "Unable to initialize cipher to encrypt payload. Invalid initialization vector.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        LOG.finer("initialized cipher with spec AES/CBC/PKCS5Padding");

        // Keeps closing the cipher chain from closing the base stream. The MAC trailer, and
        // optionally the signature, are written to the base stream after the payload chain is
        // closed.
        NonClosingOutputStream nonClosing = new NonClosingOutputStream(_baseStream);
        // Ciphertext reaches the file framed by a BlockOutputStream with block size 1024. The
        // payload's total length is therefore never needed in advance.
        BlockOutputStream bos = new BlockOutputStream(nonClosing, DEFAULT_PAYLOAD_BLOCK_SIZE);
        LOG.finer("initialized the data block stream");
        CipherOutputStream cos = new CipherOutputStream(bos, cipher);
        LOG.finer("initialized the data cipher stream");
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
        } catch (NoSuchAlgorithmException ex) {
            String m = "Unable to initialize file verification MAC. HmacSHA256 not supported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (InvalidKeyException ex) {
            String m = "Unable to initialize file verification MAC. Invalid MAC key.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
        _payloadStream = new MacOutputStream(cos, mac);
        LOG.finer("initialized the data MAC stream");

        try {
            writePayloadHeader(_payloadStream, compression);
        } catch (IOException ex) {
            String m = "Unable to write payload header to file.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        // Compression 0 leaves the undeflated stream in place. Values 1 to 3 map to deflate
        // levels, and anything else has already failed in writePayloadHeader.
        if (compression > 0) {
            Deflater deflater = null;
            switch (compression) {
                case COMPRESS_LOW:
                    deflater = new Deflater(Deflater.BEST_SPEED); // 1
                    break;
                case COMPRESS_MED:
                    deflater = new Deflater(Deflater.DEFAULT_COMPRESSION); // -1
                    break;
                case COMPRESS_HIGH:
                    deflater = new Deflater(Deflater.BEST_COMPRESSION); // 9
                    break;
                default:
                    throw new WzdException("Invalid value for compression");
            }
            DeflaterOutputStream dos = new DeflaterOutputStream(cos, deflater);
            LOG.finer("initialized the data compression stream");
            // Rebuilds the payload stream over the deflater so entry data is compressed before
            // encryption. The payload header above was already written uncompressed through the
            // first MAC stream. Both MAC streams share one Mac object, so the header bytes and all
            // later plaintext feed a single running HMAC.
            _payloadStream = new MacOutputStream(dos, mac);
            LOG.finer("reinitialized the data MAC stream");
        }

        _entries = new HashMap<String, WzdEntry>();
        _checksum = new CRC32();
        _closed = false;
    }

    public WzdOutputStream(OutputStream baseStream, char[][] passphrases,
            PublicKey[] keys, int compression, int keySize,
            String jceProvider, String jcaProvider, String pkiProvider) throws WzdException {
        this(baseStream, null, passphrases, keys, compression, keySize,
                jceProvider, jcaProvider, pkiProvider);
    }

    /**
     * Writes a property head to an output stream.
     *
     * @param os The stream to write to.
     * @param tag The property tag.
     * @param len The length of the property body.
     * @throws IOException
     */
    private final void writePropertyHead(OutputStream os, int tag, int len)
            throws IOException {
        // A tag occupies one byte and a length occupies two, so values are limited to 0..255 and
        // 0..65535.
        if (tag >= 256) {
            String m = "Illegal tag value: " + tag;
            LOG.severe(m);
            throw new WzdException(m);
        }
        if (len >= 65536) {
            String m = "Property head too long. Length must be less than 65536.";
            LOG.severe(m);
            throw new WzdException(m);
        }
        _dataWriter.writeByte(os, tag);
        _dataWriter.writeShort(os, len);
    }

    /**
     * Writes a byte array property to an output stream.
     *
     * @param os The stream to write to.
     * @param tag The property tag value.
     * @param buf The byte array to write to the stream.
     * @param offset The offset in <code>buf</code> to start reading.
     * @param length The number of bytes to read from <code>buf</code>.
     * @throws IOException
     */
    private final void writeBufProperty(OutputStream os, int tag, byte[] buf, int offset, int length) throws IOException {
        // Writes length bytes of buf. The offset argument is not used in this call.
        writePropertyHead(os, tag, length);
        _dataWriter.writeBuf(os, buf, length);
    }

    /**
     * Writes a byte array property to an output stream.
     *
     * @param os The stream to write to.
     * @param tag The property tag value.
     * @param buf The byte array to write to the stream.
     * @throws IOException
     */
    private final void writeBufProperty(OutputStream os, int tag, byte[] buf) throws IOException {
        writeBufProperty(os, tag, buf, 0, buf.length);
    }

    /**
     * Writes a long value property to an output stream.
     *
     * @param os The stream to write to.
     * @param tag The property tag value.
     * @param val The long value to write.
     * @throws IOException
     */
    private final void writeLongProperty(OutputStream os, int tag, long val) throws IOException {
        writePropertyHead(os, tag, 8);
        _dataWriter.writeLong(os, val);
    }

    /**
     * Writes an integer value property to an output stream.
     *
     * @param os The stream to write to.
     * @param tag The property tag value.
     * @param val The integer value to write to the stream.
     * @throws IOException
     */
    private final void writeIntProperty(OutputStream os, int tag, int val) throws IOException {
        writePropertyHead(os, tag, 4);
        _dataWriter.writeInt(os, val);
    }

    /**
     * Writes a short value property to an output stream.
     *
     * @param os The stream to write to.
     * @param tag The property tag value.
     * @param val The short value to write to the stream.
     * @throws IOException
     */
    private final void writeShortProperty(OutputStream os, int tag, int val) throws IOException {
        // Values of 65536 or more would not fit the 2-byte field. For example, 65536 would wrap to
        // 0.
        if (val >= 65536) {
            String m = "Short value too large. Value must be less than 65536.";
            LOG.severe(m);
            throw new WzdException(m);
        }
        writePropertyHead(os, tag, 2);
        _dataWriter.writeShort(os, val);
    }

    /**
     * Writes a byte value property to an output stream.
     *
     * @param os The stream to write to.
     * @param tag The property tag value.
     * @param val The byte value to write to the stream.
     * @throws IOException
     */
    private final void writeByteProperty(OutputStream os, int tag, int val) throws IOException {
        if (val >= 256) {
            String m = "Byte value too large. Value must be less than 256.";
            LOG.severe(m);
            throw new WzdException(m);
        }
        writePropertyHead(os, tag, 1);
        _dataWriter.writeByte(os, val);
    }

    /**
     * _rng is static, so the first instance to call this picks the algorithm and provider for
     * every later instance.
     */
    private void generateRandomBytes(byte[] buf) throws NoSuchAlgorithmException, NoSuchProviderException {
        if (null == _rng) {
            if ("JsafeJCE".equals(_jcaProvider)) {
                _rng = SecureRandom.getInstance("FIPS186PRNG", _jcaProvider);
            } else {
                _rng = SecureRandom.getInstance("SHA1PRNG", _jcaProvider);
            }
        }
        _rng.nextBytes(buf);
    }

    /**
     * Generates a random key.
     *
     * @param algorithm The algorithm to generate a key for.
     * @param bits The number of bits of random key material.
     * @param provider The name of the provider to use.
     * @return A secret key for performing cryptographic operations.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private static SecretKey generateRandomKey(String algorithm, int bits, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator kgen = KeyGenerator.getInstance(algorithm, provider);
        kgen.init(bits);
        return kgen.generateKey();
    }

    private void writeHeader(OutputStream os, int bits, byte[] salt,
            int iter, WzdMeta meta) throws IOException {
        // header tag
        _dataWriter.writeInt(os, TAG_HEADER);
        // Packs two 16-bit halves into one int, with 3 in the high half and 1 in the low half. The
        // result is 196609.
        writeIntProperty(os, HDR_VERSION, 3 << 16 | 1);
        // Only 128, 192 and 256 are accepted. This check runs after the key was already generated
        // with keySize.
        switch (bits) {
            case 128:
                writeShortProperty(os, HDR_KEY_SIZE, 128);
                break;
            case 192:
                writeShortProperty(os, HDR_KEY_SIZE, 192);
                break;
            case 256:
                writeShortProperty(os, HDR_KEY_SIZE, 256);
                break;
            default:
                throw new WzdException("invalid key size specified");
        }
        // The salt and iteration count are written only together. Readers see both or neither.
        if (salt != null) {
            writeBufProperty(os, HDR_SALT, salt);
            writeIntProperty(os, HDR_ITER, iter);
        }
        if (meta != null) {
            writeBufProperty(os, HDR_META, meta.toByteArray());
        }
        // end of properties
        _dataWriter.writeByte(os, HDR_END);
    }

    /**
     * Write a single key entry in the key list.
     *
     * @param baseStream The stream to write to.
     * @param salt the salt being used in the file.
     * @param key the key to use in the encryption.
     * @param digest the SHA-256 MessageDigest object to use to hash the key.
     * @param cipher the Cipher object to use to encrypt/wrap the keys.
     * @param payloadKey the AES key generated for the payload.
     * @param macKey the HmacSHA256 key generated for the payload.
     * @throws WzdException
     */
    private void writeKey(OutputStream baseStream, byte[] salt, Key key,
            MessageDigest digest, Cipher cipher, SecretKey payloadKey, SecretKey macKey) throws WzdException {

        // add the salt to the front of the key and hash it
        digest.update(salt);
        // digest() also resets the digest, so the same MessageDigest is reused cleanly for the
        // next key. The hash is SHA-256 over the salt followed by the encoded key.
        byte[] digestValue = digest.digest(key.getEncoded());

        // wrap the payload encryption and MAC keys in the input key
        byte[] wrappedPayloadKey = null;
        byte[] wrappedMacKey = null;
        try {
            // The cipher is re-initialized before each wrap so the MAC key wrap starts from a
            // fresh state. The same cipher object is shared by every key in the list.
            cipher.init(Cipher.WRAP_MODE, key);
            wrappedPayloadKey = cipher.wrap(payloadKey);
        } catch (InvalidKeyException ex) {
            String m = "Unable to encrypt payload key in key list.  Invalid key for cipher.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (IllegalBlockSizeException ex) {
            String m = "Unable to encrypt payload key in key list.  Illegal block size for cipher.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
        try {
            cipher.init(Cipher.WRAP_MODE, key);
            wrappedMacKey = cipher.wrap(macKey);
        } catch (InvalidKeyException ex) {
            String m = "Unable to encrypt MAC key in key list.  Invalid key for cipher.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (IllegalBlockSizeException ex) {
            String m = "Unable to encrypt MAC key in key list.  Illegal block size for cipher.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        try {
            // Record length excludes this 2-byte prefix itself. For a 256-bit passphrase key this
            // is 32 + 2 + 32 + 2 + 32 = 100. For a 2048-bit RSA key it is 32 + 2 + 256 + 2 + 256 =
            // 548.
            _dataWriter.writeShort(baseStream, digestValue.length + 2 + wrappedPayloadKey.length + 2 + wrappedMacKey.length);
            _dataWriter.writeBuf(baseStream, digestValue);
            _dataWriter.writeShort(baseStream, wrappedPayloadKey.length);
            _dataWriter.writeBuf(baseStream, wrappedPayloadKey);
            _dataWriter.writeShort(baseStream, wrappedMacKey.length);
            _dataWriter.writeBuf(baseStream, wrappedMacKey);
        } catch (IOException ex) {
            String m = "Unable to write encrypted keys to key list.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
    }

    /**
     * Writes the key list to an output stream.
     *
     * @param baseStream The stream to write to.
     * @param salt salt used in the pbkdf2 operation to hash the passphrases and
     * also used to hash the public key digests.
     * @param keys The public keys that wrap the payload and MAC keys. May be null.
     * @param passphrases The passphrase keys that wrap the payload and MAC keys. May be null.
     * @param payloadKey The AES key used to encrypt the payload entries.
     * @param macKey The HmacSHA256 key used to verify the payload.
     * @param jcaProvider The provider used for the digest.
     * @param jceProvider The provider used for the wrapping ciphers.
     * @throws IOException
     */
    private void writeKeys(OutputStream baseStream, byte[] salt,
            PublicKey[] keys, SecretKey[] passphrases,
            SecretKey payloadKey, SecretKey macKey, String jcaProvider, String jceProvider) throws IOException, WzdException {
        // key list tag
        _dataWriter.writeInt(baseStream, TAG_KEYS);

        // set up the digest object
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256", jcaProvider);
        } catch (NoSuchAlgorithmException ex) {
            String m = "Unable to write keys list to file. SHA-256 not supported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        } catch (NoSuchProviderException ex) {
            String m = "Unable to write keys list to file. " + jcaProvider + " not suppported.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        // if keys were supplied, use RSA to wrap the payload and MAC keys
        if (null != keys) {
            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", jceProvider);
            } catch (NoSuchAlgorithmException ex) {
                String m = "Unable to write keys list to file. RSA/ECB/PKCS1Padding not supported.";
                LOG.severe(m + " " + ex.getMessage());
                throw new WzdException(m);
            } catch (NoSuchProviderException ex) {
                String m = "Unable to write keys list to file. " + jceProvider + " not suppported.";
                LOG.severe(m + " " + ex.getMessage());
                throw new WzdException(m);
            } catch (NoSuchPaddingException ex) {
                String m = "Unable to write keys list to file. RSA/ECB/PKCS1Padding not supported.";
                LOG.severe(m + " " + ex.getMessage());
                throw new WzdException(m);
            }

            // Public key records are written before passphrase records, each preceded by a
            // one-byte type of 2 or 1. The list ends with an end marker.
            for (PublicKey key : keys) {
                // public key entry type
                _dataWriter.writeByte(baseStream, KEY_PUBLIC);
                writeKey(baseStream, salt, key, digest, cipher, payloadKey, macKey);
            }
        }

        // do the same for the passphrase keys
        if (null != passphrases) {
            Cipher cipher = null;
            try {
                // NoPadding works because the wrapped keys are 16, 24 or 32 bytes, all whole AES
                // blocks.
                cipher = Cipher.getInstance("AES/ECB/NoPadding", jceProvider);
            } catch (NoSuchAlgorithmException ex) {
                String m = "Unable to write keys list to file. AES/ECB/NoPadding not supported.";
                LOG.severe(m + " " + ex.getMessage());
                throw new WzdException(m);
            } catch (NoSuchProviderException ex) {
                String m = "Unable to write keys list to file. " + jceProvider + " not suppported.";
                LOG.severe(m + " " + ex.getMessage());
                throw new WzdException(m);
            } catch (NoSuchPaddingException ex) {
                String m = "Unable to write keys list to file. AES/ECB/NoPadding not supported.";
                LOG.severe(m + " " + ex.getMessage());
                throw new WzdException(m);
            }

            for (SecretKey key : passphrases) {
                // passphrase key entry type
                _dataWriter.writeByte(baseStream, KEY_PASSPHRASE);
                writeKey(baseStream, salt, key, digest, cipher, payloadKey, macKey);
            }
        }

        // all key blocks have been written
        _dataWriter.writeByte(baseStream, KEY_END);
    }

    private void writePayloadHeader(OutputStream out, int compression)
            throws IOException {

        // property 2 holds the compression level
        switch (compression) {
            case COMPRESS_NONE:
                break;
            case COMPRESS_LOW:
                writeByteProperty(out, PAYLOAD_COMPRESS, COMPRESS_LOW);
                break;
            case COMPRESS_MED:
                writeByteProperty(out, PAYLOAD_COMPRESS, COMPRESS_MED);
                break;
            case COMPRESS_HIGH:
                writeByteProperty(out, PAYLOAD_COMPRESS, COMPRESS_HIGH);
                break;
            default:
                throw new WzdException("Invalid compression specified.");
        }

        _dataWriter.writeByte(out, PAYLOAD_END);
    }

    /**
     * Checks if the backing stream is open. If this method fails, then a new
     * data stream must be initialized.
     *
     * @throws IOException Thrown if the backing stream has been closed.
     */
    private void ensureOpen() throws IOException {
        if (_closed) {
            throw new IOException("Stream is closed");
        }
    }

    /**
     * Creates a new file entry in this WZD file. Any previous entry is closed.
     *
     * @param entry Contains information about the new file entry.
     * @throws WzdException
     */
    public void newEntry(WzdEntry entry) throws WzdException {

        try {
            ensureOpen();
        } catch (IOException ex) {
            String m = "Unable to write new entry to file. Unexpected closed output stream.";
            LOG.severe(m);
            throw new WzdException(m);
        }
        // Entry names must be unique within one file. The name is checked against every entry
        // added so far.
        if (_entries.containsKey(entry.name())) {
            String m = "Unable to write new entry to file. Duplicate file entries not allowed.";
            LOG.severe(m);
            throw new WzdException(m);
        }

        _entries.put(entry.name(), entry);
        // Starting a new entry finishes the previous one, so its length and checksum trailer
        // precede the new header.
        if (null != _currentEntry) {
            closeEntry();
        }
        _currentEntry = entry;

        _blockMode = false;
        // write the file header
        try {
            // The header holds the declared length. A value of -1 means unknown and switches to
            // block mode below.
            writeLongProperty(_payloadStream, FILE_SIZE, entry.length());
            LOG.finest("wrote file size: " + entry.length());

            byte[] filenameBytes = entry.name().getBytes("UTF-8");

            writeBufProperty(_payloadStream, FILE_NAME, filenameBytes);
            LOG.finest("wrote file name: " + entry.name());
            writeByteProperty(_payloadStream, FILE_FLAGS, entry.flags());
            LOG.finest("wrote file flags: " + entry.flags());
            _dataWriter.writeByte(_payloadStream, FILE_END);
            LOG.finest("wrote payload end");
        } catch (IOException ex) {
            String m = "Unable to write entry header to file.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        // an entry of unknown length is written in blocks
        if (SIZE_UNKNOWN == entry.length()) {
            _blockMode = true;
            // In block mode, entry data is framed into 1024-byte blocks inside the payload.
            // Closing the block stream must not close _payloadStream.
            NonClosingOutputStream nonClosing = new NonClosingOutputStream(_payloadStream);
            _blockStream = new BlockOutputStream(nonClosing, DEFAULT_FILE_BLOCK_SIZE);
        }

        _bytesWritten = 0;
        // The count and CRC restart for each entry and cover only that entry's uncompressed bytes.
        _checksum.reset();
    }

    /**
     * Closes the current file entry. This method writes the file size and
     * checksum, and then it closes the current entry.
     *
     * @throws WzdException
     */
    private void closeEntry() throws WzdException {
        if (_currentEntry == null) {
            return;
        }

        if (_blockMode) {
            try {
                _blockStream.close();
            } catch (IOException ex) {
                String m = "Unable to close entry in file. Unable to close block stream.";
                LOG.severe(m);
                throw new WzdException(m);
            }
        } else {
            // A fixed-length entry must receive exactly the declared number of bytes. Any other
            // count fails, whether too few or too many.
            if (_bytesWritten != _currentEntry.length()) {
                String m = "Invalid number of bytes in current entry.";
                LOG.severe(m + String.format("Was %d, should have been %d",
                        _bytesWritten, _currentEntry.length()));
                throw new WzdException(m);
            }
        }

        try {
            // Each entry's data is followed by its actual byte count. In block mode this is the
            // only place the real length is recorded, because the entry header holds -1.
            _dataWriter.writeLong(_payloadStream, _bytesWritten);
        } catch (IOException ex) {
            String m = "Unable to close entry in file. Error writing file size.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }

        long cksum = _checksum.getValue();

        try {
            // CRC32 values fit in 32 bits, so the cast keeps every bit. For example, 0xCBF43926
            // becomes a negative int with the same four bytes.
            _dataWriter.writeInt(_payloadStream, (int) cksum);
        } catch (IOException ex) {
            String m = "Unable to close entry in file. Error writing file checksum hash value.";
            LOG.severe(m + " " + ex.getMessage());
            throw new WzdException(m);
        }
    }

    public void write(byte[] buf, int offset, int len) throws IOException {
        ensureOpen();
        if (_blockMode) {
            _blockStream.write(buf, offset, len);
        } else {
            _payloadStream.write(buf, offset, len);
        }

        // The checksum and count track the caller's bytes before block framing, compression and
        // encryption.
        _checksum.update(buf, offset, len);
        _bytesWritten += len;
    }

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(int i) throws IOException {
        ensureOpen();
        if (_blockMode) {
            _blockStream.write(i);
        } else {
            _payloadStream.write(i);
        }
        // Checksum.update(int) uses only the low eight bits, matching the single byte written.
        _checksum.update(i);
        _bytesWritten += 1;
    }

    private byte[] prepareToClose() throws IOException, GeneralSecurityException {

        // close the current entry
        closeEntry();

        // end the file
        _dataWriter.writeByte(_payloadStream, FILE_END);

        // Closing the chain flushes the deflater and the final padded cipher block. This must
        // happen before the MAC trailer goes to the base stream, or the trailer would land in the
        // middle of the ciphertext.
        _payloadStream.close();
        Mac mac = _payloadStream.getMac();
        // The MAC covers plaintext written through _payloadStream: the payload header, entry
        // headers, entry data, entry trailers and the end marker. It does not cover ciphertext.
        byte[] macVal = mac.doFinal();

        // write the MAC value to the output stream
        _dataWriter.writeInt(_baseStream, TAG_MAC);
        _dataWriter.writeShort(_baseStream, macVal.length);
        _dataWriter.writeBuf(_baseStream, macVal);

        return macVal;
    }

    public void close() throws IOException {
        LOG.finer("closing the stream");
        // A second close returns without writing anything.
        if (_closed) {
            return;
        }

        try {
            prepareToClose();
        } catch (GeneralSecurityException ex) {
            throw new WzdException("File error: " + ex.getMessage());
        } finally {
            // The base stream is closed and marked closed even when finishing the payload throws.
            _baseStream.close();
            _closed = true;
            LOG.finer("stream is closed");
        }
    }

    /**
     * Signs the WZD file with the given key and then closes the file.
     * The MAC value of the payload is signed with the given key.
     * The caller must ensure that the correct key is being used.
     *
     * @param pKey The private key that signs the WZD.
     * Does nothing if the stream is already closed.
     */
    public void signAndClose(PrivateKey pKey) throws IOException, GeneralSecurityException {
        LOG.finer("signing the stream and closing");
        // Does nothing if the stream is already closed. A signature can only follow a fresh MAC
        // trailer.
        if (_closed) {
            return;
        }
        // The signature is computed over the MAC value, not the file bytes. It is written after
        // the MAC trailer with its own tag and 2-byte length.
        byte[] macVal = prepareToClose();

        // The signature uses the PKI provider, while the other primitives use the JCA and JCE
        // providers.
        Signature sig = Signature.getInstance("SHA256withRSA", _pkiProvider);
        sig.initSign(pKey);
        sig.update(macVal);
        byte[] signVal = sig.sign();
        LOG.finer("generated signature");
        // signature tag
        _dataWriter.writeInt(_baseStream, TAG_SIGNATURE);
        _dataWriter.writeShort(_baseStream, signVal.length);
        _dataWriter.writeBuf(_baseStream, signVal);
        LOG.finer("wrote signature");
        _baseStream.close();
        _closed = true;
        LOG.finer("stream is closed");
    }
}
