package landelia.util;

import landelia.io.WzdException;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Class holding utility methods related to cryptographic operations
 * 
 */
public class CryptoUtils
{
	public static final Logger LOG =
		Logger.getLogger("landelia.ui.CryptoUtils");
	

	/**
	 * Generates a key from the MD5 digest of the password characters,
	 * each truncated to a byte.
	 * 
	 * @param password the password characters
	 * @param keyAlg the algorithm for which the key is generated
	 * @return the generated key
	 * @throws NoSuchAlgorithmException
	 */
	public static SecretKey generatePbkdf1Key(char[] password,
											  String keyAlg)
		throws NoSuchAlgorithmException
	{
		byte[] byteArray = new byte[password.length];

		for (int i=0; i < password.length; i += 1)
			byteArray[i] = (byte)password[i];

		// Use the MD5 algorithm for the digest of the password
		MessageDigest md = MessageDigest.getInstance("MD5");

		byte[] digest = md.digest(byteArray);
		// SecretKeySpec copies the array, so zeroing the digest afterwards does not change the
		// key.
		SecretKeySpec sks = new SecretKeySpec(digest,keyAlg);

		// Zero out information
		Arrays.fill(digest,(byte)0x00);

		return sks;
	}

	

	/**
	 * Generates a PBKDF2 key. See RFC 2898 6.1
	 * 
	 * @param passphrase The user's passphrase
	 * @param salt A random value associated with this user, used to
	 * 			prevent against dictionary attacks and precomputed hash
	 * 			attacks
	 * @param iterations The number of iterations
	 * @param bits The final number of bits desired
	 * @param digestAlg The digest algorithm to use
	 * @param keyAlg The algorithm for which the key is generated
	 */
	public static SecretKeySpec generatePbkdf2Key(char[] passphrase, 
		byte[] salt, int iterations, int bits, String digestAlg,
		String keyAlg) throws NoSuchAlgorithmException, WzdException
	{
		byte[] derivedKey;                    // Final key material (octets)
		// Bits are rounded down to whole bytes. For example, 100 bits gives 12 bytes.
		int requiredKeyLength = bits/8;       // Final number of octets needed
		MessageDigest digest =                // Digest algorithm to use
			MessageDigest.getInstance(digestAlg);
		int digestLength = digest.getDigestLength(); // Digest length (octets)
		byte[] blockIn, blockOut;             // Incoming and outgoing blocks

		// Our implementation uses cast-to-signed-byte, or in other words, operates
		// on an int8 representation of a uint8 valued passphrase.  We need
		// to acount for this, otherwise the output of our algorithm diverges
		// from the RFC test case outputs.
		byte[] byteArray = new byte[passphrase.length];

		// The low 8 bits of each char are kept. Chars above 0xFF collide with lower ones.
		for(int i = 0; i < passphrase.length; i += 1)
			byteArray[i] = (byte) (0xFF & passphrase[i]);

		// Data for hmac operations
		byte[] opad = new byte[64];
		// These pads assume a digest with a 64-byte block, such as MD5, SHA-1 or SHA-256.
		byte[] ipad = new byte[64];

		/* 6.1: Step 3.  Determine the number of iterations.  Perform this
		 *               as integer ceiling expression (1 less than numerator
		 *               to provide "non-fencepost" behavior, as recommended
		 *               by the RFC).
		 */
		int blockCount = (int)Math.ceil((requiredKeyLength + digestLength - 1)/
			 						  (double)digestLength);

		// Create a concated buffer of salt + 32-bit big endian block index
		byte[] concatSalt = new byte[salt.length + 4];
		// The trailing 4 bytes start at zero. incrementSaltIndex raises them to 1 before the first
		// block, so blocks are numbered from 1.
		System.arraycopy(salt,0,concatSalt,0,salt.length);

		// Create space for the output key
		derivedKey = new byte[blockCount * digestLength];

		/* Hash the passphrase per RFC 2104 to generate opad, ipad
		 * Step 1. If the key is > block length, digest into itself
		 */
		if(byteArray.length > 64)
			byteArray = digest.digest(byteArray);

		// A passphrase longer than 64 bytes has been replaced by its digest. One of exactly 64
		// bytes is used as is.
		byte[] workKey = byteArray;

		// Step 2. If the key is < block length, create key of block length,
		// copy key into workKey, and pad the rest with zero.
		if(byteArray.length < 64)
		{
			workKey = new byte[64];
			System.arraycopy(byteArray,0,workKey,0,byteArray.length);
		}

		for(int i = 0; i < 64; i += 1)
		{
			opad[i] = (byte)(workKey[i] ^ 0x5C);
			ipad[i] = (byte)(workKey[i] ^ 0x36);
		}

		// Preallocate input and output buffers
		blockIn = new byte[digestLength];
		blockOut = new byte[digestLength];

		int offset = 0;

		/* For each output block */
		try
		{
			// The block count comes from ceil((L + d - 1) / d). For a 32-byte key with SHA-1 (d =
			// 20) that is ceil(51 / 20.0) = 3 blocks. Material beyond the first 32 bytes is cut
			// off at step 7.
			for(int block = 0; block < blockCount; block++)
			{
				/** 6.1: Step 4. Update the last 4 octets of the salt in
				             network byte order */
				incrementSaltIndex(concatSalt,salt.length);

				/** 6.1: Step 5. Perform the key expansion operation on the block.
				 *  hmac(inner || hmac(outer || previousBlock))
				 */
				byte[] previousBlock = concatSalt;

				// With zero or negative iterations the block stays all zero.
				for(int i = 0; i < iterations; i += 1)
				{
					// Perform the inner, or workKey xor ipad, hash
					digest.update(ipad);
					digest.update(previousBlock);
					// The inner result is written into blockIn, reusing the same buffer every
					// round.
					digest.digest(blockIn,0,blockIn.length);

					// Now, perform the outer, or workKey xor opad hash
					digest.update(opad);
					digest.update(blockIn);

					digest.digest(blockOut,0,blockOut.length);
					// blockOut is both this round's output and the next round's input. It is read
					// by update before digest overwrites it.
					previousBlock = blockOut;

					// We xor this round (e.g. U_2) with the previous computations
					// and store the result in the output buffer
					xor(previousBlock,0,previousBlock.length,derivedKey,offset);
				}

				// derivedKey starts zeroed, so XOR-ing each round into it accumulates U_1 ^ U_2 ^
				// ... for this block.
				offset += digestLength;
			}
		}
		catch(DigestException e)
		{
			LOG.warning("Exception thrown during key expansion: " +
				e.getMessage());

			throw new WzdException("Unable to complete passphrase " +
				"key expansion. Key not completed.");
		}

		// Step 7.  Make sure that the key is the correct number of bytes
		byte[] reducedKey = new byte[requiredKeyLength];
		// Keeps only the first requiredKeyLength bytes and discards any surplus block data.
		System.arraycopy(derivedKey,0,reducedKey,0,requiredKeyLength);

		return new SecretKeySpec(reducedKey,keyAlg);
	}


	/**
	 * Helper routine for incrementing the last 4 octets of a byte array
	 *
	 * @param arr the array holding the counter
	 * @param i the offset of the 4-octet counter
	 */
	private static void incrementSaltIndex(byte[] arr, int i)
	{
		/** 6.1: Step 4 (cont.) Network byte order, most significant byte
		 *                      first.
		 */
		if((++arr[i + 3] == 0) &&
			(++arr[i + 2] == 0) &&
			  (++arr[i + 1] == 0) &&
			  (++arr[i + 0] == 0))
		{
			// Reached only when all four bytes wrap from 0xFF to 0x00, i.e. the counter has passed
			// 2^32 - 1.
			throw new ArithmeticException("Value overflow");
		}
	}


	/**
	 * Helper routine for xor-ing the values of one array into another
	 * with an offset into each.
	 *
	 * @param arr the source array
	 * @param offArr the offset into the source array
	 * @param arrLen the number of bytes to combine
	 * @param out the destination array
	 * @param offOut the offset into the destination array
	 */
	private static void xor(byte[] arr, int offArr, int arrLen,
							byte[] out, int offOut)
	{
		for(int i = 0; i < arrLen; i += 1)
		{
			// The caller must ensure both arrays hold arrLen bytes past their offsets.
			out[offOut] ^= arr[offArr];
			offArr += 1;
			offOut += 1;
		}
	}



	/**
	 * Takes signed "bytes" as inputs for test purposes (so that the byte[]
	 * contructors don't nullify the bits for inputs > 127).
	 *
	 * @param pw the passphrase
	 * @param S the salt
	 * @param DK the expected derived key
	 * @param ITERATIONS the iteration count
	 */
	public static void runTest(char[] pw, int[] S, int[] DK, int ITERATIONS)
	{
		// Convert the unsigned ints to signed bytes
		byte[] s = new byte[S.length];

		// Casting keeps the low 8 bits. For example, 0xA5 becomes the byte -91 with the same bit
		// pattern.
		for(int i = 0; i < S.length; i += 1)
			s[i] = (byte)S[i];

		byte[] dk = new byte[DK.length];

		for(int i = 0; i < DK.length; i += 1)
			dk[i] = (byte)DK[i];

		byte[] pw2 = new byte[pw.length];

		for(int i = 0; i < pw.length; i += 1)
			pw2[i] = (byte) (0xFF & pw[i]);

		System.out.printf("iterations:\n\t%d\n\n",ITERATIONS);
		System.out.printf("passphrase:\n\t%s\n\n",StringUtils.toHexArrayString(pw2));
		System.out.printf("salt:\n\t%s\n\n",StringUtils.toHexArrayString(s));

		SecretKeySpec sk = null;

		try
		{
			// The key length in bits is derived from the expected output. For example, 20 expected
			// bytes request 160 bits.
			sk = generatePbkdf2Key(pw,s,ITERATIONS,DK.length * 8,
				"SHA-1","AES");
		}

		catch(GeneralSecurityException e)
		{
			LOG.warning("Error during key generation: " +
				e.getMessage());
		}
		catch (WzdException e)
		{
			e.printStackTrace();
		}

		System.out.printf("actual output [%s]:\n\t%s\n\n",sk,
			StringUtils.toHexArrayString(sk.getEncoded()));

		System.out.printf("expected output [%s]:\n\t%s\n\n",dk,
			StringUtils.toHexArrayString(dk));

		System.out.println(
			"-----------------------------\n");
	}

	
	
}
