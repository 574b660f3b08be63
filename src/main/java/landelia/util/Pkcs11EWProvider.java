package landelia.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Logger;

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
     * With a slot this gives, for example, "name=X\nlibrary=/p/lib.so\nslotListIndex=0", where the
     * slot is the position in the token's slot list. The bytes use the platform default charset.
     */
    private byte[] getBytes() {
        StringBuffer buff = new StringBuffer();
        buff.append("name=").append(providerName);
        buff.append("\n");
        buff.append("library=").append(libraryPath);
        if (providerSlot >= 0) {
            buff.append("\n");
            buff.append("slotListIndex=").append(providerSlot);
        }
        return buff.toString().getBytes();
    }

    /**
     * The configuration goes to SunPKCS11 inline ("--" prefix). Exceptions are swallowed, so
     * provider keeps its previous value, which is null on first construction.
     */
    private void createProvider() {
        try {
            provider = Security.getProvider("SunPKCS11").configure("--" + new String(getBytes()));
        } catch (Exception e) {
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
