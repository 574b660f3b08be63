/*
 * Round-trips repeatable random file contents through WzdTransformer encryption, archiving,
 * decryption and expansion, and checks that wrong keys or altered bytes fail without leaving
 * plaintext behind. Each test writes files into the JUnit temporary directory and builds a
 * transformer through configure, so overwrite questions are answered by the command-line handler.
 * It then runs one operation and asserts on isFailed, getErrors and the bytes on disk. Key-pair
 * decryption goes through the decrypt helpers or sets the SunJCE provider by hand, while
 * passphrase-only paths pass a null key pair. One test writes relative to the working directory
 * and removes its own outputs.
 */
package landelia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import landelia.io.WzdTransformer.OverwriteOption;
import landelia.util.CryptoUtils;

/**
 * Encrypts, archives, decrypts and expands through WzdTransformer, set up the way CommandLineMode
 * sets it up, and reads the results back with WzdInputStream and WzdInputFile.
 */
class WzdTransformerIT {

	/**
	 * One passphrase, in the two-dimensional form the constructors take; tests that need a wrong
	 * or absent passphrase build their own array.
	 */
	private static final char[][] PW = { "correct horse".toCharArray() };

	/**
	 * JUnit supplies a fresh directory for each test and removes it afterwards, so .wzd and .wza
	 * outputs never collide between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Seeding Random with the size makes the content repeatable: every call with 70000 yields the
	 * same bytes on every run.
	 */
	private static byte[] data(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	/**
	 * Returns the same instance so a constructor call can be wrapped inline.
	 */
	private static WzdTransformer configure(WzdTransformer t) {
		t.setHandler(new CmdLineTransformCallbackHandler(OverwriteOption.ALWAYS));
		return t;
	}

	/**
	 * The file's own parent is its base directory, so the stored entry name is just the file name,
	 * as the expansion in keyPair expects.
	 */
	private static EWFile[] ew(File f) {
		return new EWFile[] { new EWFile(f, f.getParentFile()) };
	}

	/**
	 * Keeps the .wzd, so a test can decrypt the same file again after altering it.
	 */
	private static WzdTransformer decrypt(File wzd, char[][] pw, KeyPair kp) {
		return decrypt(wzd, pw, kp, false);
	}

	/**
	 * The null destination puts the plaintext next to the .wzd, and the transformer is returned so
	 * callers check isFailed and getErrors instead of catching exceptions.
	 */
	private static WzdTransformer decrypt(File wzd, char[][] pw, KeyPair kp, boolean delete) {
		WzdTransformer t = configure(new WzdTransformer(ew(wzd), null, pw, kp, delete, false, OverwriteOption.ALWAYS));
		// Only the key-pair path sets a provider; passphrase decryption leaves the default.
		if (kp != null)
			t.setPkiProvider("SunJCE"); // as GuiMode does for a key file
		t.decryptFilesToFiles();
		return t;
	}

	@Test
	void passphraseWithMetadataAndCompression() throws Exception {
		File f = dir.resolve("doc.txt").toFile();
		byte[] content = data(70000);
		Files.write(f.toPath(), content);
		// The third argument is null and the fourth empty; the reads below expect field 4 to come
		// back null and only three fields stored.
		WzdMeta meta = new WzdMeta("A title", "Ann", null, "", "é comment");
		// The first boolean deletes the source after encryption, which the check on f.exists()
		// below confirms.
		WzdTransformer enc = configure(new WzdTransformer(ew(f), null, meta, PW, new PublicKey[0], true, false,
				OverwriteOption.ALWAYS));
		// Compression is switched on before the run, with 70000 bytes to compress.
		enc.setCompress(true);
		List<Object> running = new ArrayList<>();
		// A successful run fires running exactly twice, true at the start and false at the end.
		enc.addPropertyChangeListener("running", e -> running.add(e.getNewValue()));
		enc.encryptFilesToFiles();
		assertFalse(enc.isFailed(), enc.getErrors().toString());
		assertEquals(List.of(true, false), running);
		// With no destination the output is the source path with .wzd appended.
		File wzd = new File(f.getPath() + ".wzd");
		assertFalse(f.exists());
		assertTrue(new EWFile(wzd).isEncrypted());

		try (FileInputStream in = new FileInputStream(wzd)) {
			// Metadata is read straight from the file stream, with no passphrase given.
			WzdMeta read = new WzdInputStream(in).metadata();
			assertEquals("A title", read.get((byte) 1));
			assertEquals("Ann", read.get((byte) 2));
			assertEquals(null, read.get((byte) 4));
			assertEquals("é comment", read.get((byte) 5));
			assertEquals(3, read.length());
		}

		running.clear();
		// Decrypting with deletion on restores the plaintext under the original name and removes
		// the .wzd.
		WzdTransformer dec = configure(new WzdTransformer(ew(wzd), null, PW, (KeyPair) null, true, false,
				OverwriteOption.ALWAYS));
		dec.addPropertyChangeListener("running", e -> running.add(e.getNewValue()));
		dec.decryptFilesToFiles();
		assertFalse(dec.isFailed(), dec.getErrors().toString());
		assertEquals(List.of(true, false), running);
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
		assertFalse(wzd.exists());

		// a base directory that is not a directory, with FINER logging on
		Logger log = Logger.getLogger(EWFile.class.getName());
		// The level is saved and restored in finally so FINER logging stays limited to this one
		// check.
		Level level = log.getLevel();
		log.setLevel(Level.FINER);
		try {
			// A base directory that is a file rather than a directory reads back as null.
			assertNull(new EWFile(f, f).getBaseDirectory());
		} finally {
			log.setLevel(level);
		}
	}

	@Test
	void keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair kp = gen.generateKeyPair();
		File f = dir.resolve("k.bin").toFile();
		byte[] content = data(3000);
		Files.write(f.toPath(), content);
		// The public key is the only way in: no metadata and no passphrase, and the source is kept
		// (first boolean false) and deleted by hand below.
		WzdTransformer enc = configure(new WzdTransformer(ew(f), null, null, null, new PublicKey[] { kp.getPublic() },
				false, false, OverwriteOption.ALWAYS));
		enc.encryptFilesToFiles();
		assertFalse(enc.isFailed(), enc.getErrors().toString());
		Files.delete(f.toPath());

		File wzd = new File(f.getPath() + ".wzd");
		// A passphrase array holding a single null entry beside the key pair must still decrypt.
		WzdTransformer dec = decrypt(wzd, new char[][] { null }, kp);
		assertFalse(dec.isFailed(), dec.getErrors().toString());
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));

		// the key pair alone, with no passphrase array: decrypt, a stream and an archive
		Files.delete(f.toPath());
		dec = decrypt(wzd, null, kp);
		assertFalse(dec.isFailed(), dec.getErrors().toString());
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
		// The three-argument constructor yields a reader rather than a file job; errors are
		// checked once the stream opens, and nextEntry positions it on the single entry.
		WzdTransformer str = new WzdTransformer(ew(wzd), null, kp);
		str.setPkiProvider("SunJCE");
		try (WzdInputStream in = str.createInputStream()) {
			assertFalse(str.isFailed(), str.getErrors().toString());
			in.nextEntry();
			assertArrayEquals(content, in.readAllBytes());
		}
		File archive = dir.resolve("k.wza").toFile();
		// Archives the restored file for the same public key; this constructor takes one boolean
		// fewer than the encrypting one.
		WzdTransformer arc = configure(new WzdTransformer(ew(f), archive, null, null, new PublicKey[] { kp.getPublic() },
				false, OverwriteOption.ALWAYS));
		arc.archiveFiles();
		assertFalse(arc.isFailed(), arc.getErrors().toString());
		Path out = Files.createDirectories(dir.resolve("kx"));
		// Expansion needs the key pair and the provider, just as decryption does.
		WzdTransformer exp = configure(new WzdTransformer(ew(archive), out.toFile(), null, kp, false, false,
				OverwriteOption.ALWAYS));
		exp.setPkiProvider("SunJCE");
		exp.expandArchiveFileToDir();
		assertFalse(exp.isFailed(), exp.getErrors().toString());
		assertArrayEquals(content, Files.readAllBytes(out.resolve("k.bin")));
	}

	@Test
	void archiveFolderThenExpand() throws Exception {
		Path src = dir.resolve("folder");
		Files.createDirectories(src.resolve("sub"));
		Files.write(src.resolve("sub/a.txt"), data(10));
		Files.write(src.resolve("b.bin"), data(5000));
		Files.write(src.resolve("empty"), new byte[0]);
		File archive = dir.resolve("out.wza").toFile();
		// Each file keeps dir as base, so entry names start with folder/, taking in the nested sub
		// directory and the zero-length file.
		EWFile[] files = {
			new EWFile(src.resolve("sub/a.txt").toFile(), dir.toFile()),
			new EWFile(src.resolve("b.bin").toFile(), dir.toFile()),
			new EWFile(src.resolve("empty").toFile(), dir.toFile()) };
		WzdTransformer arc = configure(new WzdTransformer(files, archive, null, PW, new PublicKey[0], true,
				OverwriteOption.ALWAYS));
		// A second run on the same instance must not fail because of state left by the first, and
		// ALWAYS lets it replace out.wza.
		for (int run = 0; run < 2; run++) { // the same instance archives again
			arc.archiveFiles();
			assertFalse(arc.isFailed(), arc.getErrors().toString());
		}

		Path out = Files.createDirectories(dir.resolve("expanded"));
		WzdTransformer exp = configure(new WzdTransformer(ew(archive), out.toFile(), PW, null, true, false,
				OverwriteOption.ALWAYS));
		exp.expandArchiveFileToDir();
		assertFalse(exp.isFailed(), exp.getErrors().toString());
		// Beyond not failing, expansion must record no errors at all.
		assertTrue(exp.getErrors().isEmpty(), exp.getErrors().toString());
		// Output lands under out/folder because the entry names include the folder.
		for (String name : new String[] { "sub/a.txt", "b.bin", "empty" })
			assertArrayEquals(Files.readAllBytes(src.resolve(name)), Files.readAllBytes(out.resolve("folder").resolve(name)));
	}

	@Test
	void olderFormatDecryptsAndAlteredDigestIsRefused() throws Exception {
		byte[] content = data(4000);
		File wzd = dir.resolve("old.txt.wzd").toFile();
		// The file is built directly with WzdOutputFile and a PBKDF1 key from the passphrase, then
		// must decrypt through the ordinary passphrase path.
		Key key = CryptoUtils.generatePbkdf1Key(PW[0], "AES");
		WzdOutputFile wof = new WzdOutputFile(wzd, new Key[] { key }, false, true, null);
		try (OutputStream os = wof.openFile("old.txt", content.length)) {
			os.write(content);
		}
		wof.close();

		assertFalse(decrypt(wzd, PW, null).isFailed());
		File plain = dir.resolve("old.txt").toFile();
		assertArrayEquals(content, Files.readAllBytes(plain.toPath()));

		plain.delete();
		// Changing the final byte alters the stored digest, so decryption must fail and must not
		// leave the plaintext file.
		flipByte(wzd, wzd.length() - 1);
		assertTrue(decrypt(wzd, PW, null).isFailed());
		assertFalse(plain.exists());
	}

	@Test
	void wrongPassphraseAndAlteredBytesAreRefused() throws Exception {
		File f = dir.resolve("s.txt").toFile();
		Files.write(f.toPath(), data(5000));
		WzdTransformer enc = configure(new WzdTransformer(ew(f), null, null, PW, new PublicKey[0], false, false,
				OverwriteOption.ALWAYS));
		enc.encryptFilesToFiles();
		Files.delete(f.toPath());
		File wzd = new File(f.getPath() + ".wzd");
		// The length is taken before any change, so the positions below address the middle of the
		// file and its final byte.
		long len = wzd.length();

		// A wrong passphrase fails and writes no plaintext.
		assertTrue(decrypt(wzd, new char[][] { "wrong".toCharArray() }, null).isFailed());
		assertFalse(f.exists());
		// one byte of ciphertext, then one byte of the MAC at the end
		for (long pos : new long[] { len / 2, len - 1 }) {
			// Each position is flipped, the decrypt must fail keeping the .wzd and writing
			// nothing, then the flip is undone so the next position is tested on an intact file.
			flipByte(wzd, pos);
			assertTrue(decrypt(wzd, PW, null).isFailed(), "altered at " + pos);
			assertFalse(f.exists());
			assertTrue(wzd.exists());
			flipByte(wzd, pos);
		}
	}

	@Test
	void relativeDestinationWithoutParent() throws Exception {
		File f = dir.resolve("r.txt").toFile();
		byte[] content = data(100);
		Files.write(f.toPath(), content);
		// A bare name, made unique with nanoTime, sits in the working directory with no parent, so
		// finally deletes both outputs itself.
		File wzd = new File("r-" + System.nanoTime() + ".wzd");
		File plain = new File(wzd.getPath() + ".txt");
		try {
			WzdTransformer enc = configure(new WzdTransformer(ew(f), wzd, null, PW, new PublicKey[0], false, false,
					OverwriteOption.ALWAYS));
			enc.encryptFilesToFiles();
			assertFalse(enc.isFailed(), enc.getErrors().toString());
			WzdTransformer dec = configure(new WzdTransformer(ew(wzd), plain, PW, null, false, false,
					OverwriteOption.ALWAYS));
			dec.decryptFilesToFiles();
			assertFalse(dec.isFailed(), dec.getErrors().toString());
			assertArrayEquals(content, Files.readAllBytes(plain.toPath()));
		} finally {
			wzd.delete();
			plain.delete();
		}
	}

	@Test
	void sourceThatGrowsWhileEncryptedIsKept() throws Exception {
		File f = dir.resolve("log.txt").toFile();
		Files.write(f.toPath(), data(70000));
		WzdTransformer enc = configure(new WzdTransformer(ew(f), null, null, PW, new PublicKey[0], true, false,
				OverwriteOption.ALWAYS));
		// The first progress event appends ten bytes after reading began; the length check stops
		// it from appending again.
		enc.addPropertyChangeListener("percent_complete", e -> {
			try { // more lines written to the file after the first block was read
				if (f.length() == 70000)
					Files.write(f.toPath(), data(10), StandardOpenOption.APPEND);
			} catch (IOException x) {
				throw new UncheckedIOException(x);
			}
		});
		enc.encryptFilesToFiles();
		// A source that grows during encryption fails the job, is kept even with deletion on, and
		// leaves no .wzd.
		assertTrue(enc.isFailed());
		assertTrue(f.exists());
		assertFalse(new File(f.getPath() + ".wzd").exists());
	}

	/**
	 * XOR with 1 changes one bit, so a second call at the same position restores the byte.
	 */
	private static void flipByte(File f, long pos) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.seek(pos);
			int b = raf.read();
			raf.seek(pos);
			raf.write(b ^ 0x01);
		}
	}
}
