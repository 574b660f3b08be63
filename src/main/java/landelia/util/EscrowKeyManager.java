package landelia.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 *
 * This class manages all escrow keys loaded into a JVM.  Only
 * one manager object is created for each JVM, but it can be associated
 * with multiple escrow keys.  The key fingerprint is normally used
 * to identify the key.
 * 
 */
public class EscrowKeyManager implements Iterable<X509Certificate> {

    /**
     * Maps each loaded certificate to its hex SHA1 fingerprint. It is a HashMap, so iteration
     * order, and with it which key counts as "first", is not the order of the JAR entries.
     */
    private Map<X509Certificate,String> keys = null;
    
    /**
     * Created lazily by getManager(). The check there is not synchronized, so two threads calling
     * it at the same moment can each build a manager.
     */
    private static EscrowKeyManager manager = null;

    /** The Logger. */
    public static final Logger LOG =
            Logger.getLogger("landelia.util.EscrowKeyManager");

    /**
     * Creates the manager and loads the escrow keys.
     * 
     */
    private EscrowKeyManager() 
            throws IOException, CertificateException, NoSuchAlgorithmException {
        // Loading happens only here, so the key set is fixed for the life of the manager. If
        // loading throws, no manager is stored, and the next getManager() call tries again.
        loadEscrowKeys();
    }

    /**
     * Returns the manager object.
     * 
     */
    public static EscrowKeyManager getManager()
            throws IOException, CertificateException, NoSuchAlgorithmException {
        // A failed construction leaves this null, so each later call repeats the whole JAR scan
        // until one succeeds.
        if(null == manager) {
            manager = new EscrowKeyManager();
        }
        return manager;
    }

    /**
     * Iterates the certificates themselves, not their fingerprints. The order follows the HashMap
     * and is not stable across runs.
     */
    public Iterator<X509Certificate> iterator() {
        return keys.keySet().iterator();
    }

    /**
     * The result has one entry per loaded certificate, in iteration order. With no keys it is an
     * empty array, never null.
     */
    public PublicKey[] getPublicKeys() {
        List<PublicKey> l = new LinkedList<PublicKey>();
        for(X509Certificate k : this) {
            l.add(k.getPublicKey());
        }
        return l.toArray(new PublicKey[0]);
    }
    
    /**
     * 
     * Returns the number of keys loaded into the manager.
     */
    public int size() {
        return keys.size();
    }
    
    /**
     * 
     * Returns true if this manager is associated with one or more
     * keys; otherwise, returns false.
     */
    public boolean containsKeys() {
        return keys.size() > 0; 
    }

    /**
     * 
     * Returns a string used to identify the keys in
     * this manager, which in this implementation is the
     * fingerprint of the first key associated
     * with this manager, or null if there are no keys.
     */
    public String identifier() {
        // Guards the empty case, so callers get null rather than an index error on a[0].
        if(null == keys || 0 == keys.size()) {
            return null;
        }
        // Copies the key set just to pick one element. Since HashMap order is unspecified, the
        // identifier can differ between JVMs when more than one key is loaded.
        X509Certificate[] a = 
                keys.keySet().toArray(new X509Certificate[0]);
        return keys.get(a[0]);
    }
    
    /**
     * Loads the escrow certificates found under <tt>ESCROW/</tt> in the
     * JAR file containing this class into memory.
     *
     * @throws IOException if the public keys are unable to be read
     * from the JAR file.
     * @throws CertificateException if the public keys are unable to be read
     * from the JAR file.
     * @throws NoSuchAlgorithmException if no support for the SHA1 algorithm.
     */
    private void loadEscrowKeys() throws
            IOException, CertificateException, NoSuchAlgorithmException {
        this.keys = new HashMap<X509Certificate,String>();
        
        // This works only when the class is loaded from a JAR, or from a location that can be
        // wrapped as "jar:...!/". A plain class directory makes the cast to JarURLConnection fail.
        JarFile jar = JarUtils.getJarFile(JarUtils.getContainingJarUrl(EscrowKeyManager.class));

        // Find the escrow keys.
        List<JarEntry> entries = JarUtils.getEntries(jar);
        // Only non-directory entries under the exact prefix "ESCROW/" are kept. The prefix match
        // is case-sensitive.
        List<JarEntry> certs = new LinkedList<JarEntry>();
        for(JarEntry e : entries) {
            if(!e.getName().startsWith("ESCROW/")) {
                continue;
            }
            if(e.isDirectory()) {
                continue;
            }
            certs.add(e);
        }
        // Load each key and store it with its fingerprint.
        for (int i = 0; i < certs.size(); i++) {
            // Any entry that does not parse as X.509 aborts the whole load. There is no skipping
            // of bad files.
            X509Certificate key = loadCert(jar, certs.get(i));
            String fingerprint = createFingerprint(key);
            // Two entries holding the same certificate collapse into one map entry, so size()
            // counts distinct certificates.
            this.keys.put(key,fingerprint);
        }
    }

    /**
     * Creates a SHA1 fingerprint for the given key.
     *
     * @param key escrow key from which to create finger print
     *
     * @return hex string of the SHA1 digest of the encoded key, which
     * identifies the key.
     *
     * @throws java.security.NoSuchAlgorithmException if the specified algorithm
     * is not available from any provider.
     * @throws java.security.cert.CertificateEncodingException if an error
     * occurs while encoding the certificate.  
     */
    private String createFingerprint(X509Certificate key)
    throws CertificateEncodingException, NoSuchAlgorithmException {
        // The fingerprint covers the full DER encoding of the certificate, not just the public
        // key. Re-issuing the same key therefore gives a different fingerprint.
        byte [] data = key.getEncoded();
        MessageDigest md = MessageDigest.getInstance("SHA1");
        // The SHA1 digest is 20 bytes, which gives a 40-character hex string, assuming
        // StringUtils.toHexString writes two hex digits per byte.
        String fingerprint = StringUtils.toHexString(md.digest(data));
        return fingerprint;
    }

    /**
     * Loads the certificate from the given JAR file at the given
     * entry.
     *
     * @param jar jar file containing the certificate
     * @param entry the entry of the certificate within the jar file
     *
     * @return the certificate loaded.
     *
     * @throws CertificateException if the certificate could not be loaded
     * or stored.
     * @throws IOException if the jar file or certificate file is malformed.
     */
    private X509Certificate loadCert(JarFile jar, JarEntry entry)
    throws CertificateException, IOException {
        // Logged at FINE, so this stays silent unless the logger level is lowered.
        LOG.fine("Loading certificate from " + entry);

        // A new factory is fetched for every certificate. That is harmless, but it is repeated
        // once per entry.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        InputStream is = null;
        try {
            is = jar.getInputStream(entry);
            return (X509Certificate)cf.generateCertificate(is);
        }
        finally {
            // Errors from close are swallowed, so a successfully parsed certificate is never lost
            // to a close failure.
            try {
                if(null != is) {
                    is.close();
                }
            }
            catch(IOException e) {
                // Ignore exceptions.
            }
        }
    }
}
