package landelia.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.logging.Logger;

import sun.security.pkcs11.SunPKCS11;

/**
 * Create a PKCS11 Provider and Keystore Builder for that provider so Encryption
 * Wizard can use a PKCS11 token.
 */
public class Pkcs11EWProvider {

    private String providerName = null;
    private String libraryPath = null;
    private int providerSlot = -1;
    private Provider provider = null;
    private KeyStore.Builder builder = null;
    
    private static final Logger LOG = Logger.getLogger("landelia.util.Pkcs11EWProvider");

    /**
     * Slot -1 means no slot line in the config.
     */
    public Pkcs11EWProvider(String providerName, String libraryPath) {
        this(providerName, libraryPath, -1);
    }

    public Pkcs11EWProvider(String providerName, String libraryPath, int providerSlot) {
        this.providerName = providerName;
        this.libraryPath = libraryPath;
        this.providerSlot = providerSlot;
        createProvider();
    }

    /**
     * With a slot this gives, for example, "name=X\nlibrary=/p/lib.so\nslot=0". The bytes use the
     * platform default charset.
     */
    private byte[] getBytes() {
        StringBuffer buff = new StringBuffer();
        buff.append("name=").append(providerName);
        buff.append("\n");
        buff.append("library=").append(libraryPath);
        if (providerSlot >= 0) {
            buff.append("\n");
            buff.append("slot=").append(providerSlot);
        }
        return buff.toString().getBytes();
    }

    /**
     * Reflection accepts whichever SunPKCS11 constructor is present: (InputStream) or (String,
     * InputStream). Exceptions are swallowed, so provider keeps its previous value, which is null
     * on first construction.
     */
    private void createProvider() {
        ByteArrayInputStream config = new ByteArrayInputStream(getBytes());
        Constructor[] sunProvConstructors = SunPKCS11.class.getConstructors();
        Class[] params = null;
        for (int count = 0; count < sunProvConstructors.length; count++) {
            Constructor c = sunProvConstructors[count];
            params = c.getParameterTypes();
            if (params.length == 1) {
                if (params[0] == InputStream.class) {
                    try {
                        provider = (SunPKCS11) c.newInstance(config);
                    } catch (Exception e) {
                    }
                }
            } else if (params.length == 2) {
                if (params[0] == String.class && params[1] == InputStream.class) {
                    try {
                        // The null goes in as the String argument; the configuration comes only
                        // from the stream.
                        provider = (SunPKCS11) c.newInstance(null, config);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * The cached builder is dropped so the next getBuilder uses the new provider.
     */
    public void refresh() {
        builder = null;
        createProvider();
    }

    /**
     * @return the provider
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * @param provider the provider to set
     */
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * Get a KeyStore.Builder for this provider
     *
     * @return the builder
     */
    public KeyStore.Builder getBuilder() {
        // The builder is built once and cached. After a GeneralSecurityException this returns
        // null, and the next call tries again.
        if (builder == null) {
            try {
                // Credentials are asked for through the callback handler when the builder loads
                // the keystore, not here.
                builder = KeyStore.Builder.newInstance("PKCS11", provider,
                        new KeyStore.CallbackHandlerProtection(SmartCard.getSmartCard()));
            } catch (GeneralSecurityException ex) {
                LOG.info("Unable to create Keystore Builder for : " +provider.getName());
            }
        }
        return builder;
    }

    /**
     * @param builder the builder to set
     */
    public void setBuilder(KeyStore.Builder builder) {
        this.builder = builder;
    }

    /**
     * @return the libraryPath
     */
    public String getLibraryPath() {
        return libraryPath;
    }
}
