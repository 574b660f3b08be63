/*
 * Groups a provider-class enum, two eight-byte magic markers in array and long form, default
 * algorithm names and sizes, and key-wrap specs with short ids. DEFAULT_PAYLOAD_ALG,
 * DEFAULT_PAYLOAD_SPEC and DEFAULT_KEY_ID_ALG also exist in WzdConstants. The first two match, but
 * DEFAULT_KEY_ID_ALG differs, so the value depends on which interface a caller names.
 */
package landelia.io;

public interface WzdFile
{
    public enum ProviderClass
    {
        /**
         * Each default equals one of the DEFAULT_*_PROVIDER strings in WzdConstants.
         */
        JCE("SunJCE"),
        JCA("SUN"),
        PKCS11("SunPKCS11-ActivCard");
        
        private String _defaultValue;
        
        private ProviderClass(String defaultValue)
        {
            _defaultValue = defaultValue;
        }
        
        public String getDefault()
        {
            return _defaultValue;
        }
    };
    
    
    public static final byte [] MAGIC_1 = { (byte)0x9c, (byte)0x9b, (byte)0x9a,
                                            (byte)0x99, (byte)0x98, (byte)0x97,
                                            (byte)0x96, (byte)0x95 };
    
    /**
     * The same eight bytes as MAGIC_1, first byte most significant.
     */
    public static final long    MAGIC_1_LONG = 0x9c9b9a9998979695L;
    
    public static final byte [] MAGIC_2 = { '<', '<', 'E', 'W', '2', '0', '>', '>' };
    
    public static final long MAGIC_2_LONG = 0x3c3c455732303e3eL;
    
    
    public static final String DEFAULT_KEY_ID_ALG        = "SHA1";
    public static final String DEFAULT_PAYLOAD_ALG       = "AES";
    public static final String DEFAULT_PAYLOAD_MODE      = "CBC";
    public static final String DEFAULT_PAYLOAD_PAD       = "PKCS5Padding";
    /**
     * Equals DEFAULT_PAYLOAD_ALG, DEFAULT_PAYLOAD_MODE and DEFAULT_PAYLOAD_PAD joined by '/'.
     */
    public static final String DEFAULT_PAYLOAD_SPEC      = "AES/CBC/PKCS5Padding";
    /**
     * In bits, giving a 16-byte AES key.
     */
    public static final int    DEFAULT_PAYLOAD_KEY_SIZE  = 128;
    
    public static final String DEFAULT_VERIFY_ALG        = "SHA-256";
        
    // indicates the Key Wrapping mechanism this library expects to use
    public static final String KEY_WRAP_RSA_SPEC         = "RSA/ECB/PKCS1Padding";
    public static final short  KEY_WRAP_RSA_ID           = 1;

    public static final String KEY_WRAP_AES_SPEC         = "AES/ECB/NoPadding";
    public static final short  KEY_WRAP_AES_ID           = 1;
}
