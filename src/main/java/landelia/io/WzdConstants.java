/*
 * Shared constants for a tagged binary format. Section tags and a magic value are 32-bit ints.
 * One-byte field ids and option values are grouped by header, keys, payload and file entry.
 * Default algorithm names, sizes and provider names for the JCA follow. Values are reused across
 * groups, with 1 appearing in most, so a byte only has meaning within its group. The header, key,
 * payload and file groups each have a (byte)-1 end value.
 */
package landelia.io;

public interface WzdConstants
{
    //////////////////////////////////////////////////////////////////////////////
    public static final int MAGIC       = 0x45575A44;
    
    //////////////////////////////////////////////////////////////////////////////
    public static final int TAG_HEADER  = 0x48454452;
    /**
     * The five TAG_ values are distinct, so a tag alone tells the sections apart.
     */
    public static final int TAG_KEYS    = 0x4B455953;
    public static final int TAG_PAYLOAD = 0x50594C44;
    public static final int TAG_MAC     = 0x484D4143;
    public static final int TAG_SIGNATURE = 0x5349474E;
    
    //////////////////////////////////////////////////////////////////////////////
    public static final byte HDR_VERSION     = (byte)1;
    public static final byte HDR_KEY_SIZE    = (byte)2;
    public static final byte HDR_SALT        = (byte)3;
    public static final byte HDR_ITER        = (byte)4;
    public static final byte HDR_PAYLOAD_ALG = (byte)5;
    
    public static final byte PAYLOAD_ALG_AES = (byte)1;
    
    /**
     * Mode and padding are separate groups, and both reuse 1, as PAYLOAD_ALG_AES does.
     */
    public static final byte PAYLOAD_MODE_CBC = (byte)1;
    public static final byte PAYLOAD_MODE_CTR = (byte)2;
    
    public static final byte PAYLOAD_PAD_PKCS5 = (byte)1;
    public static final byte PAYLOAD_PAD_NONE  = (byte)2;
    
    public static final byte HDR_META        = (byte)6;
    
    /**
     * (byte)-1 is the byte 0xFF, so it cannot collide with the positive ids above.
     */
    public static final byte HDR_END         = (byte)-1;
    
    //////////////////////////////////////////////////////////////////////////////
    
    public static final byte KEY_SYMMETRIC   = (byte)1;
    public static final byte KEY_PUBLIC      = (byte)2;
    
    public static final byte KEY_PASSPHRASE  = (byte)1;
    
    public static final byte KEY_END         = (byte)-1;
    
    //////////////////////////////////////////////////////////////////////////////
    
    public static final byte PAYLOAD_CHECKSUM = (byte)1;
    
    public static final byte CHECKSUM_CRC32   = (byte)1;
    
    public static final byte PAYLOAD_COMPRESS = (byte)2;
    
    /**
     * Compression levels run from 0 to 3, so they compare in order.
     */
    public static final byte COMPRESS_NONE    = (byte)0;
    public static final byte COMPRESS_LOW     = (byte)1;
    public static final byte COMPRESS_MED     = (byte)2;
    public static final byte COMPRESS_HIGH    = (byte)3;
    
    public static final byte PAYLOAD_END      = (byte)-1;
    
    
    //////////////////////////////////////////////////////////////////////////////
    public static final byte FILE_NAME       = (byte)1;
    public static final byte FILE_SIZE       = (byte)2;
    /**
     * A long -1, which no real file length can equal since lengths are never negative.
     */
    public static final long SIZE_UNKNOWN    = -1L;
    public static final byte FILE_FLAGS      = (byte)3;
    
    /**
     * Each flag is a distinct bit, so any mix fits in one byte, e.g. read-only plus hidden is
     * 0x05.
     */
    public static final byte FLAGS_READONLY   = (byte)(0x01);
    public static final byte FLAGS_EXECUTABLE = (byte)(0x02);
    public static final byte FLAGS_HIDDEN     = (byte)(0x04);
    
    public static final byte FILE_END        = (byte)-1;
    
    //////////////////////////////////////////////////////////////////////////////
    
    public static final String DEFAULT_PAYLOAD_ALG       = "AES";
    /**
     * Java transformation strings take the form algorithm/mode/padding; PKCS5Padding lets CBC take
     * data that is not a whole number of blocks.
     */
    public static final String DEFAULT_PAYLOAD_SPEC      = "AES/CBC/PKCS5Padding";
    /**
     * 128 bits, the AES block size, i.e. 16 bytes.
     */
    public static final int    DEFAULT_PAYLOAD_ALG_BLOCK_SIZE  = 128;

    public static final String DEFAULT_WRAP_PKI_ALG      = "RSA";
    public static final String DEFAULT_WRAP_PKI_SPEC     = "RSA/ECB/PKCS1Padding";
    public static final String DEFAULT_WRAP_SYM_ALG      = "AES";
    /**
     * NoPadding means input must be a whole number of 16-byte blocks; AES keys of 16, 24 or 32
     * bytes meet that.
     */
    public static final String DEFAULT_WRAP_SYM_SPEC     = "AES/ECB/NoPadding";

    public static final String DEFAULT_KEY_ID_ALG        = "SHA-256";
    /**
     * 256 bits, the length of a SHA-256 digest, i.e. 32 bytes.
     */
    public static final int    DEFAULT_KEY_ID_SIZE       = 256;

    public static final String DEFAULT_MAC_ALG           = "HmacSHA256";
    /**
     * A 256-bit key, the same size as the HMAC-SHA256 output.
     */
    public static final int    DEFAULT_MAC_KEY_SIZE      = 256;

    public static final String DEFAULT_SIGNATURE_ALG     = "SHA256withRSA";

    public static final int    DEFAULT_KEY_STRETCH_ITER  = 600000;
    public static final String DEFAULT_KEY_STRETCH_ALG   = "SHA-256";

    public static final int    DEFAULT_SALT_SIZE         = 256;

    /**
     * CRC32 yields 32 bits, which is these 4 bytes.
     */
    public static final int    DEFAULT_PAYLOAD_CHECKSUM_SIZE = 4;   // 4 bytes

    public static final int    DEFAULT_PAYLOAD_BLOCK_SIZE   = 1024;
    public static final int    DEFAULT_FILE_BLOCK_SIZE      = 1024;
    
    public static final String DEFAULT_JCA_PROVIDER         = "SUN";
    public static final String DEFAULT_JCE_PROVIDER         = "SunJCE";
    public static final String DEFAULT_PKCS11_PROVIDER      = "SunPKCS11-ActivCard";
    
}
