/*
 * Runs each command-line job of the packaged JAR as a subprocess in a fresh temp directory and
 * checks the files it leaves behind and its output. run builds the java -jar command line and exec
 * starts it. exec also records the exit code in a field, which a test reads right after the call.
 * The child's user.home and HOME both point into the temp directory, so any settings the program
 * writes stay there.
 */
package landelia.wizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import landelia.io.WzdInputStream;
import landelia.io.WzdMeta;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs, each run through the packaged JAR in a subprocess.
 */
public class CommandLineIT
{
	@TempDir
	Path dir;

	/**
	 * Written by exec, so it holds the exit code of the most recent command only.
	 */
	private int exitCode;

	/** Runs a command in the given working directory, with a temporary home, and returns its output. */
	private String exec( Path cwd, List<String> command ) throws Exception
	{
		// Merged stderr means error messages show up in the returned output and in assertion
		// messages.
		ProcessBuilder pb = new ProcessBuilder( command ).directory( cwd.toFile() ).redirectErrorStream( true );
		pb.environment().put( "HOME", dir.resolve( "home" ).toString() );
		Process p = pb.start();
		// Closing stdin makes any prompt read end of input instead of waiting for a user.
		p.getOutputStream().close();
		// Output is read before waiting, so a full pipe cannot stall the child.
		String out = new String( p.getInputStream().readAllBytes() );
		assertTrue( p.waitFor( 60, TimeUnit.SECONDS ) );
		exitCode = p.exitValue();
		return out;
	}

	/** Runs the program's JAR with the given arguments in the given working directory. */
	private String run( Path cwd, String... args ) throws Exception
	{
		Files.createDirectories( dir.resolve( "home" ) );
		// Uses the JVM running the tests, and the jar property or target/security.jar resolved to
		// an absolute path, so a cwd other than the temp directory still finds it.
		List<String> cmd = new ArrayList<>( Arrays.asList( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(),
			"-Duser.home=" + dir.resolve( "home" ), "-jar", Path.of( System.getProperty( "jar", "target/security.jar" ) ).toAbsolutePath().toString() ) );
		cmd.addAll( Arrays.asList( args ) );
		return exec( cwd, cmd );
	}

	private Path write( String name, String content ) throws IOException
	{
		Path p = dir.resolve( name );
		Files.createDirectories( p.getParent() );
		return Files.writeString( p, content );
	}

	private String read( String name ) throws IOException
	{
		return Files.readString( dir.resolve( name ) );
	}

	@Test
	void usage() throws Exception
	{
		String out = run( dir, "-h" );
		assertEquals( 0, exitCode );
		assertTrue( out.contains( "Usage:" ) && out.contains( "-x    Expand an archive" ), out );
	}

	@Test
	void encryptAndDecryptWithPassphrase() throws Exception
	{
		write( "a.txt", "hello" );
		// Without -l the source file is gone after encryption, as the next assertion expects.
		run( dir, "-e", "-p", "pw", "a.txt" );
		assertFalse( Files.exists( dir.resolve( "a.txt" ) ) );
		Files.createDirectory( dir.resolve( "out" ) );
		// With -t naming a folder, the decrypted file lands there under its original name, and the
		// .wzd file is removed.
		String out = run( dir, "-d", "-p", "pw", "-t", "out", "a.txt.wzd" );
		assertEquals( "hello", read( "out/a.txt" ), out );
		assertFalse( Files.exists( dir.resolve( "a.txt.wzd" ) ) );

		// With -l the source stays, and -t here names the output file itself.
		run( dir, "-e", "-l", "-p", "pw", "-t", "b.wzd", "out/a.txt" );
		assertTrue( Files.exists( dir.resolve( "out/a.txt" ) ) && Files.exists( dir.resolve( "b.wzd" ) ) );
	}

	@Test
	void wrongPassphraseIsRefused() throws Exception
	{
		write( "a.txt", "hello" );
		// The source is kept here and then deleted by hand, so a wrong passphrase can be shown to
		// leave no a.txt behind.
		run( dir, "-e", "-l", "-p", "pw", "a.txt" );
		Files.delete( dir.resolve( "a.txt" ) );
		byte[] before = Files.readAllBytes( dir.resolve( "a.txt.wzd" ) );
		String out = run( dir, "-d", "-p", "wrong", "a.txt.wzd" );
		assertTrue( out.contains( "Decryption Process unsuccessful." ), out );
		assertFalse( Files.exists( dir.resolve( "a.txt" ) ) );
		// A failed decryption must leave the encrypted file byte for byte as it was.
		assertArrayEquals( before, Files.readAllBytes( dir.resolve( "a.txt.wzd" ) ) );
	}

	@Test
	void keyFile() throws Exception
	{
		String keytool = Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString();
		// keytool makes a PKCS12 store with one RSA key pair; the exported certificate serves for
		// encryption, and the store with its PIN serves for decryption.
		exec( dir, List.of( keytool, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test",
			"-storetype", "PKCS12", "-keystore", "key.p12", "-storepass", "pin123" ) );
		exec( dir, List.of( keytool, "-exportcert", "-alias", "me", "-keystore", "key.p12", "-storepass", "pin123", "-rfc", "-file", "cert.pem" ) );
		write( "docs/a.txt", "hello" );

		run( dir, "-e", "-l", "-k", "cert.pem", "docs/a.txt" );
		// Archives the whole docs folder to the certificate; expansion below recreates it under x
		// as x/docs/a.txt.
		run( dir, "-a", "-k", "cert.pem", "-t", "out.wza", "docs" );
		Files.delete( dir.resolve( "docs/a.txt" ) );
		String out = run( dir, "-d", "-k", "key.p12", "-P", "pin123", "docs/a.txt.wzd" );
		assertEquals( "hello", read( "docs/a.txt" ), out );
		out = run( dir, "-x", "-k", "key.p12", "-P", "pin123", "-t", "x", "out.wza" );
		assertEquals( "hello", read( "x/docs/a.txt" ), out );

		// a generated password that cannot be written to its file makes no archive
		out = run( dir, "-a", "-k", "cert.pem", "-g", "none/pass.txt", "-t", "out2.wza", "docs" );
		assertEquals( 1, exitCode, out );
		assertFalse( Files.exists( dir.resolve( "out2.wza" ) ) );

		// with two keys in the file, input that ends before a key is chosen ends the program
		exec( dir, List.of( keytool, "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=other",
			"-storetype", "PKCS12", "-keystore", "key.p12", "-storepass", "pin123" ) );
		// Output is discarded and stdin is closed at once, so with two keys to choose from the
		// program sees end of input at its choice.
		Process p = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-Duser.home=" + dir.resolve( "home" ),
			"-jar", Path.of( System.getProperty( "jar", "target/security.jar" ) ).toAbsolutePath().toString(), "-x", "-k", "key.p12", "-P", "pin123", "-t", "y", "out.wza" )
			.directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
		p.getOutputStream().close();
		boolean ended = p.waitFor( 30, TimeUnit.SECONDS );
		// Forcing an end and waiting makes sure exitValue has a process that has ended, even when
		// the 30-second wait ran out.
		p.destroyForcibly().waitFor();
		assertTrue( ended && p.exitValue() == 1 );
		assertFalse( Files.exists( dir.resolve( "y" ) ) );
	}

	@Test
	void generatedPassphrases() throws Exception
	{
		write( "a.txt", "hello" );
		run( dir, "-e", "-g", "pass.txt", "a.txt" );
		// Each line of the password file is the generated password, a tab, and the file name; the
		// first line belongs to a.txt.
		String[] line = read( "pass.txt" ).split( "\n" )[0].split( "\t" );
		assertEquals( "a.txt", line[1] );
		String out = run( dir, "-d", "-p", line[0], "a.txt.wzd" );
		assertEquals( "hello", read( "a.txt" ), out );
	}

	@Test
	void metadataIsStored() throws Exception
	{
		write( "a.txt", "hello" );
		write( "meta.txt", "title=The Title\nauthor=Someone\nsubject=S\nkeywords=k1 k2\ncomments=Some words\n" );
		run( dir, "-e", "-p", "pw", "-m", "meta.txt", "a.txt" );
		try( WzdInputStream in = new WzdInputStream( new FileInputStream( dir.resolve( "a.txt.wzd" ).toFile() ) ) )
		{
			// The assertions read the entries by byte keys, with 1 for title, 2 for author and 5
			// for comments.
			WzdMeta meta = in.metadata();
			assertEquals( "The Title", meta.get( (byte)1 ) );
			assertEquals( "Someone", meta.get( (byte)2 ) );
			assertEquals( "Some words", meta.get( (byte)5 ) );
		}
	}

	@Test
	void archiveAndExpand() throws Exception
	{
		write( "docs/a.txt", "hello" );
		write( "docs/sub/b.txt", "world" );
		run( dir, "-a", "-p", "pw", "-t", "out.wza", "docs" );
		String out = run( dir, "-x", "-p", "pw", "-t", "x", "out.wza" );
		assertEquals( "hello", read( "x/docs/a.txt" ), out );
		assertEquals( "world", read( "x/docs/sub/b.txt" ), out );

		// without -t the archive expands into the working directory
		out = run( Files.createDirectory( dir.resolve( "here" ) ), "-x", "-p", "pw", "../out.wza" );
		assertEquals( "world", read( "here/docs/sub/b.txt" ), out );
	}

	@Test
	void hash() throws Exception
	{
		write( "abc.txt", "abc" );
		// These are the standard MD5 and SHA-256 digests of "abc"; the 64 hex digits show that
		// SHA2 means SHA-256 here.
		assertTrue( run( dir, "-H", "MD5", "abc.txt" ).contains( "abc.txt: 900150983cd24fb0d6963f7d28e17f72" ) );
		assertTrue( run( dir, "-H", "SHA2", "abc.txt" ).contains( "abc.txt: ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" ) );

		// a folder that holds an unreadable folder still has its other files hashed
		write( "docs/abc.txt", "abc" );
		// Removes read permission for every user, so the folder walk meets a folder it cannot
		// list.
		Files.createDirectories( dir.resolve( "docs/locked" ) ).toFile().setReadable( false, false );
		assertTrue( run( dir, "-H", "MD5", "docs" ).contains( "abc.txt: 900150983cd24fb0d6963f7d28e17f72" ) );
		// SHA1 is not accepted, and the run exits with 1.
		assertTrue( run( dir, "-H", "SHA1", "abc.txt" ).contains( "Hash type must be MD5 or SHA2." ) );
		assertEquals( 1, exitCode );
	}
}
