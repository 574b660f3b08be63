package landelia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class KeyStoreUtils {

    /**
     * Attempt to open a PKCS12 file based on the password passed
     *
     * @param file - the file to open
     * @param password - the password
     * @return the loaded keystore
     * @throws IOException if the file cannot be read
     * @throws GeneralSecurityException if the keystore cannot be loaded
     */
    public static KeyStore openKeyStore(File file, char[] password) throws IOException, GeneralSecurityException {
        // The stream is opened before the try, so a missing file throws without anything to close.
        // The finally closes it whether load succeeds or fails.
        FileInputStream inputStream = new FileInputStream(file);
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A wrong password makes load throw an IOException, not a GeneralSecurityException.
            keyStore.load(inputStream, password);
            return keyStore;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Given a keystore return a list of aliases
     *
     * @param keyStore the keystore
     * @return the aliases in the keystore
     * @throws GeneralSecurityException if the aliases cannot be read
     */
    public static List<String> getAliases(KeyStore keyStore) throws GeneralSecurityException {
        List<String> aliases = new ArrayList<String>();
        // Aliases are copied in enumeration order. An empty keystore gives an empty list, never
        // null.
        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
            aliases.add(e.nextElement());
        }
        return aliases;
    }
}
