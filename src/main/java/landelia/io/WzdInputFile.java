package landelia.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads the encrypted container written by {@link WzdOutputFile}: magic bytes, a property list,
 * the wrapped file keys, the encrypted payload and a trailing SHA-256 digest over everything
 * after the magic bytes (with the payload in plain text).
 */
public class WzdInputFile implements WzdFile {

    private RandomAccessFile _file;
    private DataReader _dataReader = new DataReader();
    // The properties of the container and of the file currently open
    private HashMap<String,String> _metaData;
    private HashMap<String,String> _fileMetaData;
    private MessageDigest _verifyDigest;
    // The digest stored at the end of the file
    private byte[] _storedHash;
    // The decrypted, uncompressed payload, read through the digest
    private InputStream _payloadStream;
    private MeteredInputStream _fileStream;
    private boolean _eof;
    private Boolean _verified;
    private static final Logger _LOG = Logger.getLogger(WzdInputFile.class.getName());

    /**
     * Opens a file whose key was wrapped with the given secret key.
     */
    public WzdInputFile(File file, SecretKey key, String jceProvider, String jcaProvider,
            String pkiProvider) throws WzdException {
        // With a secret key, the same key both identifies the key record and unwraps it. The AES
        // unwrap runs in the JCE provider.
        init(file, key, key, KEY_WRAP_AES_SPEC, jceProvider, jceProvider, jcaProvider);
    }//constructor

    /**
     * Opens a file whose key was wrapped with the public key of the given pair. The private key
     * is used through the PKI provider.
     */
    public WzdInputFile(File file, KeyPair keyPair, String jceProvider, String jcaProvider,
            String pkiProvider) throws WzdException {
        // The public key's encoding identifies the key record. The private key unwraps it, through
        // the PKI provider.
        init(file, keyPair.getPublic(), keyPair.getPrivate(), KEY_WRAP_RSA_SPEC, pkiProvider,
                jceProvider, jcaProvider);
    }//constructor

    private void init(File file, Key idKey, Key unwrapKey, String wrapSpec, String wrapProvider,
            String jceProvider, String jcaProvider) throws WzdException {
        boolean success = false;
        try {
            _file = new RandomAccessFile(file, "r");
            InputStream in = new FileAdapterInputStream(_file);
            // Arrays.equals is false for arrays of different lengths, so MAGIC_1 can only match if
            // it has the length of MAGIC_2.
            byte[] magic = new byte[MAGIC_2.length];
            _dataReader.readBuf(in, magic);
            if (Arrays.equals(MAGIC_1, magic))
                throw new WzdException("Files of this older type cannot be read.");
            if (!Arrays.equals(MAGIC_2, magic))
                throw new WzdException("File is not an encrypted file.");

            // The property list and key list are digested as they are read
            _verifyDigest = MessageDigest.getInstance(DEFAULT_VERIFY_ALG);
            // The digest starts after the magic bytes, so they are not covered by the verification
            // hash.
            InputStream digestIn = new DigestInputStream(in, _verifyDigest);
            _metaData = readPropertyList(digestIn);
            // A hex value of odd length or with bad characters throws IllegalArgumentException. It
            // is reported as a WzdException below.
            byte[] iv = HexFormat.of().parseHex(_metaData.get("Init-Vector"));

            // Find the key whose ID is the hash of the init vector and the encoded key
            MessageDigest md = MessageDigest.getInstance(DEFAULT_KEY_ID_ALG, jcaProvider);
            md.update(iv);
            byte[] id = md.digest(idKey.getEncoded());
            byte[] wrappedKey = null;
            // Every key record is read, even after a match. This keeps the digest over the whole
            // key list and leaves the stream at the payload. If several records match, the last
            // one wins.
            int keyCount = _dataReader.readInt(digestIn);
            for (int i = 0; i < keyCount; i++) {
                // The wrap type is 1 for both RSA and AES, so it tells nothing
                _dataReader.readShort(digestIn);
                byte[] keyId = readBytes(digestIn);
                byte[] data = readBytes(digestIn);
                if (Arrays.equals(id, keyId))
                    wrappedKey = data;
            }
            if (wrappedKey == null)
                throw new WzdException("The passphrase or key does not open this file.");
            Cipher wrapCipher = Cipher.getInstance(wrapSpec, wrapProvider);
            wrapCipher.init(Cipher.UNWRAP_MODE, unwrapKey);
            Key fileKey = wrapCipher.unwrap(wrappedKey, DEFAULT_PAYLOAD_ALG, Cipher.SECRET_KEY);

            // The payload runs to the digest at the end of the file, if there is one
            long start = _file.getFilePointer();
            // For example, a 1000-byte file whose payload starts at 300, with a SHA-256 digest,
            // has a payload of 1000 - 300 - 32 = 668 bytes.
            long payloadLength = _file.length() - start;
            if (isVerifiable()) {
                _storedHash = new byte[_verifyDigest.getDigestLength()];
                payloadLength -= _storedHash.length;
                _file.seek(start + payloadLength);
                _file.readFully(_storedHash);
                // Seek back so that reading continues at the start of the payload.
                _file.seek(start);
            }
            Cipher payloadCipher = Cipher.getInstance(DEFAULT_PAYLOAD_SPEC, jceProvider);
            payloadCipher.init(Cipher.DECRYPT_MODE, fileKey, new IvParameterSpec(iv));
            // The metered stream stops at payloadLength, so the cipher never reads the stored
            // digest.
            InputStream payload = new CipherInputStream(new MeteredInputStream(in, payloadLength),
                    payloadCipher);
            // Only the exact value "0" turns compression off. A missing Compress property means
            // the payload is inflated.
            if (!"0".equals(_metaData.get("Compress")))
                payload = new InflaterInputStream(payload);
            // From here the digest covers the plain payload
            _payloadStream = new DigestInputStream(payload, _verifyDigest);
            success = true;
        } catch (WzdException e) {
            throw e;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            String m = "Unable to open " + file + ". " + e.getMessage();
            _LOG.severe(m);
            throw new WzdException(m);
        } finally {
            // Any failure, including a WzdException, closes the file before the exception leaves
            // init.
            if (!success) {
                try {
                    close();
                } catch (IOException e) { }
            }
        }
    }//init(...)

    /**
     * Reads a list written by WzdOutputFile.writePropertyList: an int count, then for each
     * entry a short length and UTF-8 key, a short length and UTF-8 value.
     */
    private HashMap<String,String> readPropertyList(InputStream in) throws IOException {
        HashMap<String,String> props = new HashMap<String,String>();
        int count = _dataReader.readInt(in);
        for (int i = 0; i < count; i++) {
            String key = new String(readBytes(in), StandardCharsets.UTF_8);
            props.put(key, new String(readBytes(in), StandardCharsets.UTF_8));
        }
        return props;
    }//readPropertyList(InputStream)

    /**
     * Reads a short length and that many bytes.
     */
    private byte[] readBytes(InputStream in) throws IOException {
        byte[] data = new byte[_dataReader.readUnsignedShort(in)];
        _dataReader.readBuf(in, data);
        return data;
    }//readBytes(InputStream)

    public boolean isArchive() {
        return Boolean.parseBoolean(_metaData.get("Archive"));
    }

    public boolean isVerifiable() {
        return Boolean.parseBoolean(_metaData.get("Verification-Hash"));
    }

    /**
     * @return the name of the file most recently opened by nextFile
     */
    public String getOpenFileName() {
        return (_fileMetaData == null) ? null : _fileMetaData.get("File-Name");
    }

    /**
     * Reads the rest of the current file, then opens the next one.
     *
     * @return the data of the next file, or null after the last one
     */
    public InputStream nextFile() throws WzdException {
        if (_eof)
            return null;
        try {
            closeFile();
            // Each file's property list is read through the payload stream, so it is part of the
            // digest too.
            _fileMetaData = readPropertyList(_payloadStream);
            if (Boolean.parseBoolean(_fileMetaData.get("EOF-Record"))) {
                _eof = true;
                return null;
            }
            _fileStream = new MeteredInputStream(_payloadStream,
                    Long.parseLong(_fileMetaData.get("File-Size")));
            return _fileStream;
        } catch (WzdException e) {
            throw e;
        } catch (IOException | NumberFormatException e) {
            String m = "Unable to read file. " + e.getMessage();
            _LOG.severe(m);
            throw new WzdException(m);
        }
    }//nextFile()

    /**
     * Reads what is left of the current file, through the digest.
     */
    private void closeFile() throws IOException {
        if (_fileStream == null)
            return;
        // Draining is needed so the digest covers every byte and the next property list starts at
        // the right place.
        byte[] buf = new byte[8192];
        while (_fileStream.read(buf) != -1) { }
        // A stream that ended early leaves bytes unread
        if (_fileStream.available() > 0)
            throw new WzdException("Unexpected end of file in " + getOpenFileName());
        _fileStream = null;
    }//closeFile()

    /**
     * Reads the remaining files and compares the digest with the one stored in the file.
     */
    public boolean isVerified() throws WzdException {
        // The result is cached. The first call reads all remaining files, since
        // MessageDigest.digest() can run only once per pass.
        if (_verified == null) {
            while (nextFile() != null) { }
            // When the file has no stored digest, _storedHash is null, and isEqual then returns
            // false.
            _verified = MessageDigest.isEqual(_verifyDigest.digest(), _storedHash);
        }
        return _verified;
    }//isVerified()

    /**
     * Closing twice does nothing, because _file is cleared even when close throws.
     */
    public void close() throws IOException {
        if (_file == null)
            return;
        try {
            _file.close();
        } finally {
            _file = null;
        }
    }//close()

}//class WzdInputFile
