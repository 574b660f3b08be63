package landelia.io;

import landelia.util.StringUtils;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Writes an encrypted container: magic bytes, a property list, then wrapped copies of one random
 * AES file key (one per recipient key), then the encrypted payload and a trailing SHA-256 digest
 * over everything after the magic bytes.
 */
public class WzdOutputFile implements WzdFile {
    
    /**
     * Shared by all instances and created on first use, so the JCE provider chosen by the first
     * instance is the one used for every later file key.
     */
    private static KeyGenerator _keyGen;
    // The current metadata for this file
    private HashMap<String, String> _metaData;
    private HashMap<String,String> _fileMetaData;
    // The current security providers for this file
    private HashMap<ProviderClass,String> _providers;
    // The key to encrypt the data
    private SecretKey _fileKey;
    private FileOutputStream _fileOut;
    private DataOutputStream _dataOut;
    private MessageDigest _verifyDigest;
    private boolean _isArchive;
    private int _compressionLevel;
    private byte[] _initVec;
    private int _fileCount;
    
    private MeteredOutputStream _fileStream = null;
    private DataOutputStream _payloadStream = null;
    private static final Logger _LOG = Logger.getLogger(WzdOutputFile.class.getName());

    /**
     * Each key wraps the same file key, so any one matching private or secret key can open the
     * file.
     */
    public WzdOutputFile(File outFile, Key[] keys, boolean isArchive, 
            boolean compress, Map<ProviderClass,String> providers) throws 
            IOException, GeneralSecurityException{
        init(outFile, keys, isArchive, compress, providers);
    }
    
    /**
     * Only the public half of each pair is used for wrapping.
     */
    public WzdOutputFile(File outFile, KeyPair[] keyPairs, boolean isArchive, 
                boolean compress, Map<ProviderClass,String> providers) throws 
                IOException, GeneralSecurityException{
        Key[] keys = new Key[keyPairs.length];
        for (int i = 0; i < keyPairs.length; i++) 
            keys[i] = keyPairs[i].getPublic();
        init(outFile, keys, isArchive, compress, providers);
    }//constructor
    
    protected void init(File outFile, Key[] keys, boolean isArchive, boolean 
            compress, Map<ProviderClass,String> providers) throws IOException,
            GeneralSecurityException{
        _isArchive = isArchive;
        _fileCount = 0;
        // Level 9 is maximum deflate compression; 0 means no Deflater is added to the payload
        // chain.
        _compressionLevel = (compress?9:0);
        if (providers != null)
            setProviders(providers);
        // This runs after setProviders, so the first instance creates the key generator with the
        // JCE provider passed in.
        _fileKey = generateFileKey();
        Cipher payloadCipher = Cipher.getInstance("AES/CBC/PKCS5Padding", 
                getProvider(ProviderClass.JCE));
        _LOG.fine("Initialized payload cipher with provider " + 
                payloadCipher.getProvider());
        payloadCipher.init(Cipher.ENCRYPT_MODE, _fileKey);
        // The cipher draws a fresh random IV at init; it is stored in the header and mixed into
        // every key ID, so it must be known before writeKeyList runs.
        _initVec = payloadCipher.getIV();
        _metaData = new HashMap<String,String>();
        _metaData.put("Archive", Boolean.toString(isArchive));
        _metaData.put("Compress", Integer.toString(_compressionLevel));
        _metaData.put("Version", "2");
        _metaData.put("Payload-Alg", "AES");
        _metaData.put("Payload-Spec", "AES/CBC/PKCS5Padding");
        _metaData.put("Key-Id-Alg", "SHA1");
        _metaData.put("Key-Wrap-Spec-RSA", "RSA/ECB/PKCS1Padding");
        _metaData.put("Key-Wrap-Spec-AES", "AES/ECB/NoPadding");
        _metaData.put("Init-Vector", StringUtils.toHexString(_initVec));
        _metaData.put("Verification-Hash", Boolean.toString(true));
        _verifyDigest = java.security.MessageDigest.getInstance("SHA-256");
        _fileOut = new FileOutputStream(outFile);
        // We override the close() method in the data streams because we don't
        // want closing them to close the file handle
        _dataOut = new DataOutputStream(_fileOut){
            @Override
            public void close() throws IOException{
                _LOG.fine("dataOut stream close method called");
                this.flush();
            }
        };
        // Stays false until the whole header and payload chain are built, so any exception leaves
        // the file handle closed.
        boolean success = false;
        try {
            // Write the magic bytes
            _dataOut.write(MAGIC_2);
            // Hash the metadata
            DigestOutputStream tempDigest = new DigestOutputStream(_dataOut, 
                    _verifyDigest){
                @Override
                    public void close() throws IOException{
                        this.flush();
                    }
            };
            DataOutputStream tempData = new DataOutputStream(tempDigest);
            // Write the property list
            writePropertyList(_metaData, tempData);
            try{
                // The digest is cloned because digest() would reset the running hash that must
                // keep covering the payload.
                byte[] hash = ((java.security.MessageDigest) 
                        _verifyDigest.clone()).digest();
                _LOG.fine("Digest after property list written: " + 
                        StringUtils.toHexArrayString(hash));
            } catch (CloneNotSupportedException e){
                _LOG.warning("Clone not supported");
            }
            // Write the key id list
            writeKeyList(keys, tempData);
            // All cleared! Flush stuff
            tempData.close();
            try{
                byte[] hash = ((java.security.MessageDigest) 
                        _verifyDigest.clone()).digest();
                _LOG.fine("Digest after key list written: " + 
                        StringUtils.toHexArrayString(hash));
            } catch (CloneNotSupportedException e){
                _LOG.warning("Clone not supported");
            }

            // Set up the encrypted, compressed output stream
            OutputStream fos = new CipherOutputStream(_dataOut, payloadCipher);
            if (_compressionLevel > 0)
                fos = new DeflaterOutputStream(fos, 
                        new Deflater(_compressionLevel));
            // The digest sits outside the cipher and the deflater, so it hashes the plaintext
            // bytes, not what lands on disk.
            fos = new DigestOutputStream(fos, _verifyDigest);
            _payloadStream = new DataOutputStream(fos);
            success = true;
        } finally{
            if (!success){
                _LOG.severe("Error creating file; closing internal file handle");
                // An exception was thrown, so we don't have a valid file!
                try{
                    _dataOut.close();
                } catch (IOException e){}
                try{
                    _fileOut.close();
                } catch (IOException e){}
            }//if !success
            
        }//try-finally
    }//init(...)
    
    /**
     * Every entry is copied; a null value throws NullPointerException partway through.
     */
    private void setProviders(Map<ProviderClass,String> providers){
        _LOG.fine("Setting providers");
        if (providers == null)
            throw new NullPointerException();
        Iterator<ProviderClass> i = providers.keySet().iterator();
        while (i.hasNext()){
            ProviderClass curr = i.next();
            setProvider(curr, providers.get(curr));
        }//while
    }//setProviders(Map<ProviderClass,String>)
    
    private void setProvider(ProviderClass type, String name){
        if (name == null)
            throw new NullPointerException();
        if (_providers == null)
            _providers = new HashMap<ProviderClass,String>();
        _LOG.fine("Setting provider " + type + " to " + name);
        _providers.put(type,name);
    }//setProvider(ProviderClass, String)
    
    /**
     * Falls back to the type's default when no override was given for that class.
     */
    public String getProvider(ProviderClass type){
        String retVal = type.getDefault();
        if (_providers != null && _providers.containsKey(type))
            retVal = _providers.get(type);
        return retVal;
    }//getProvider(ProviderClass)
    
    /**
     * Layout: int count, then per entry a short length and UTF-8 key, a short length and UTF-8
     * value. Entry order follows HashMap iteration; lengths over 65535 bytes do not fit the short
     * and get truncated in the length field.
     */
    protected void writePropertyList(HashMap<String,String> props, 
            DataOutput dataOut) throws IOException{
        _LOG.fine("writing properties to file: " + props.toString());
        // The first int is the number of entries
        dataOut.writeInt(props.size());
        for (String key : props.keySet()){
            byte[] data = key.getBytes("UTF-8");
            // The next short is the length of the key
            dataOut.writeShort(data.length);
            // Write the key
            dataOut.write(data);
            data = props.get(key).getBytes("UTF-8");
            // next is the length of the value, then the value
            dataOut.writeShort(data.length);
            dataOut.write(data);
        }
    }//writePropertyList
    
    protected SecretKey generateFileKey() throws NoSuchAlgorithmException, 
            NoSuchProviderException{
        // Cache the generator
        if (_keyGen == null){
            _keyGen = KeyGenerator.getInstance("AES", getProvider(
                    ProviderClass.JCE));
            _LOG.fine("Using KeyGenerator provider " + _keyGen.getProvider());
            // Initialize for 128-bit key
            _keyGen.init(DEFAULT_PAYLOAD_KEY_SIZE);
        }
        return _keyGen.generateKey();
    }//generateFileKey()
    
    protected void writeKeyList(Key[] keys, DataOutput dataOut) throws 
            IOException,GeneralSecurityException{
        // Write the number of keys
        dataOut.writeInt(keys.length);
        Cipher wrapCipher;
        // Get the message digest to generate IDs
        MessageDigest md = MessageDigest.getInstance("SHA1", getProvider(ProviderClass.JCA));
        _LOG.fine("Hashing keys with provider " + md.getProvider());
        // Write the list of key IDs
        for (int i = 0; i < keys.length; i++){
            // Get a cipher based on the key type
            Key key = keys[i];
            String alg = key.getAlgorithm();
            // Both supported types write 1 here, so a reader cannot tell RSA from AES wrapping by
            // this field.
            short wrapAlg = 0;
            if (alg.equals("RSA")){
                wrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", 
                        getProvider(ProviderClass.JCE));
                wrapAlg = KEY_WRAP_RSA_ID;
            } else if (alg.equals("AES")){
                wrapCipher = Cipher.getInstance("AES/ECB/NoPadding", 
                        getProvider(ProviderClass.JCE));
                wrapAlg = KEY_WRAP_AES_ID;
            } else {
                throw new GeneralSecurityException("Unknown key type");
            }
            _LOG.fine("Initialized payload cipher with provider " + 
                    wrapCipher.getProvider());
            // First, write the key type
            dataOut.writeShort(wrapAlg);
            // Now, for the ID: the hash of the init vector followed by the
            // encoded key
            md.update(_initVec);
            // digest() also resets md, so every key starts from a clean hash.
            byte[] data = md.digest(key.getEncoded());
            // A short with the length of the ID, then the ID
            dataOut.writeShort(data.length);
            dataOut.write(data);
            // The wrap spec is the same as the transformation
            // Now we wrap the file key and write it, prefixed by its length
            wrapCipher.init(Cipher.WRAP_MODE, key);
            data = wrapCipher.wrap(_fileKey);
            dataOut.writeShort(data.length);
            dataOut.write(data);
        }//for
    }//writeKeyList(Key[], DataOutput)
    
    /**
     * Each entry's metadata goes into the encrypted payload just ahead of its data.
     */
    protected OutputStream internalOpenFile(HashMap<String,String> metaData) throws IOException{
        writePropertyList(metaData, _payloadStream);
        // The metered wrapper counts bytes so closeFile can check them against File-Size.
        _fileStream = new MeteredOutputStream(_payloadStream);
        return _fileStream;
    }//internalOpenFile(HashMap)
    
    /**
     * In an archive, opening a new entry first closes and size-checks the previous one. A
     * non-archive allows a single openFile call.
     */
    public OutputStream openFile(String name, long size) throws IOException{
        if (_fileMetaData == null)
            _fileMetaData = new HashMap<String,String>();
        else if (!_isArchive)
            throw new IOException("Cannot open multiple files in a non-archive");
        else {
            closeFile();
            _fileMetaData.clear();
        }
        
        // Zero is allowed; only negative sizes are rejected.
        if (size < 0)
            throw new IllegalArgumentException("File size must be > 0");
        // Put the file name and size in the metadata, increment the file count
        _fileCount++;
        _fileMetaData.put("File-Name", name);
        _fileMetaData.put("File-Size", Long.toString(size));
        return internalOpenFile(_fileMetaData);
    }//openFile(String, long)
    
    public void closeFile() throws IOException{
        _LOG.fine("closing the current file");
        if (_fileStream == null){
            return;
        }
        // Check if the number of bytes we're supposed to write has been
        // fulfilled
        long bytes = _fileStream.bytesWritten();
        long expected = Long.parseLong(_fileMetaData.get("File-Size"));
        if (bytes != expected)
            throw new IOException(String.format("Invalid number of bytes written for file [%s]: " 
                    + "was %d, should have been %d\n", _fileMetaData.get("File-Name"), 
                    bytes, expected));
        _LOG.fine("wrote correct number of bytes");
        try{
            _fileStream.close();
            _LOG.fine("closed file stream");
        } catch (IOException ex){
            _LOG.warning("Error closing filestream: " + ex);
        }//try/catch
        // Cleared so repeated closeFile calls do nothing.
        _fileStream = null;
    }//closeFile()
    
    /**
     * The archive ends with an EOF record holding File-Count and size 0, then the payload is
     * closed, then the digest is written in clear. Calling close again does nothing because
     * _dataOut is null.
     */
    public void close() throws IOException{
        if (_dataOut == null)
            return;
        try{
            // Close the current file
            closeFile();
            // Now open a new file, with data consisting of the following
            // data in the metadata header: the number of files written
            if (_fileMetaData == null)
                _fileMetaData = new HashMap<String,String>();
            _fileMetaData.clear();
            _fileMetaData.put("EOF-Record","true");
            _fileMetaData.put("File-Count", Integer.toString(_fileCount));
            _fileMetaData.put("File-Size", Integer.toString(0));
            // Write the "file"...
            internalOpenFile(_fileMetaData);
            // ... and close it
            closeFile();
            // Close the payload
            try{
                // This flushes the deflater and the final padded cipher block; it must happen
                // before the digest is taken and appended.
                _payloadStream.close();
            } catch (IOException e){
                _LOG.warning("Error closing the payload: " + e);
                throw e;
            }//try/catch
            // Finally, dump out the message digest
            byte[] digest = _verifyDigest.digest();
            _dataOut.write(digest);
            _LOG.fine(String.format("Wrote %d byte digest to file: %s", 
                    digest.length, StringUtils.toHexArrayString(digest)));
        } finally{
            try{
                _dataOut.close();
            } catch (IOException ex) { }
            try{
                _fileOut.close();
            } catch (IOException ex) { }
            _dataOut = null;
            _fileOut = null;
        }//try-finally
    }//close()
    
}//class WzdOutputFile
