/*
 * Starts the packaged program once in socket server mode and talks to it over its line protocol on
 * port 4444. The tests share that one server and run in a fixed order, because the last test shuts
 * it down. Before each test a new connection is opened and the *READY* greeting is checked. After
 * each test the connection is closed. Server output goes to server.log, which the first test scans
 * for the password.
 */
package landelia.util.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the packaged program in socket server mode (-n) over its line protocol on port 4444.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocketServerIT {

	@TempDir
	static Path dir;

	/**
	 * Shared by all tests and stopped forcibly after the last one, even if *END_PROGRAM* already
	 * ended it.
	 */
	static Process server;

	Socket socket;
	PrintWriter out;
	BufferedReader in;

	@BeforeAll
	static void startServer() throws IOException {
		// Output goes to a file rather than a pipe, so the server cannot block on unread output,
		// and the log can be searched later.
		server = new ProcessBuilder("java", "-jar", System.getProperty("jar", "target/security.jar"), "-n")
				.redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
	}

	@AfterAll
	static void stopServer() {
		server.destroyForcibly();
	}

	@BeforeEach
	void connect() throws Exception {
		// Retries every 200 ms, about 20 seconds in all, while the server starts listening; it
		// fails at once if the process has died.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("localhost", 4444);
			} catch (IOException e) {
				assertTrue(i < 100 && server.isAlive(), "server did not start: " + e);
				Thread.sleep(200);
			}
		}
		// A missing reply fails the read after 60 seconds instead of hanging the build.
		socket.setSoTimeout(60000);
		// Autoflush sends each println at once; without it the commands could sit in the buffer
		// while send waits for replies.
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		assertEquals("*READY*", in.readLine());
	}

	@AfterEach
	void disconnect() throws IOException {
		socket.close();
	}

	/** Sends the lines and returns the last of the given number of replies (some lines get none). */
	private String send(int replies, String... lines) throws IOException {
		// The reply count must match what the server sends for these lines: reading too many waits
		// for the timeout, and reading too few leaves stale replies for the next read.
		for (String line : lines)
			out.println(line);
		String reply = null;
		for (int i = 0; i < replies; i++)
			reply = in.readLine();
		return reply;
	}

	@Test
	@Order(1)
	void encryptsAndDecryptsWithPassword() throws IOException {
		Path plain = Files.writeString(dir.resolve("plain.txt"), "socket secret");
		Path back = dir.resolve("back.txt");
		String wzd = plain + ".wzd";

		// Eight replies in all, and the last one is the path of the encrypted file, which is the
		// input path plus ".wzd".
		assertEquals(wzd, send(8, "*ENCRYPT*", "*PASSWORD*", "pass word", "*DONE*",
				"*FILE*", plain.toString(), "*DONE*", "*EXECUTE*"));
		assertTrue(new File(wzd).length() > 0);

		// The array is sent twice, first with a wrong password at index 2 and then with the right
		// one.
		String[] decrypt = { "*DECRYPT*", "*PASSWORD*", "wrong", "*DONE*", "*FILE*", wzd, "*DONE*",
				"*DESTINATION*", back.toString(), "*DONE*", "*EXECUTE*" };
		assertEquals("Decryption unsuccessful", send(11, decrypt));
		decrypt[2] = "pass word";
		assertEquals("Successfully decrypted file.", send(11, decrypt));
		assertEquals("socket secret", Files.readString(back));
		// The password contains a space, which makes it easy to find if it was echoed into the
		// log.
		assertFalse(Files.readString(dir.resolve("server.log")).contains("pass word"), "password written to the log");
	}

	@Test
	@Order(2)
	void archivesAndExpandsFilesAndFolder() throws IOException {
		Path a = Files.writeString(dir.resolve("a.txt"), "first");
		Path b = Files.writeString(dir.resolve("b.txt"), "second");
		Path folder = dir.resolve("dir");
		Files.createDirectories(folder.resolve("sub"));
		Files.writeString(folder.resolve("sub/c.txt"), "third");
		Path archive = dir.resolve("two.wzd");
		Path expanded = dir.resolve("expanded");

		// In ARCHIVE and EXPAND only the state entry, passwords and EXECUTE get a reply.
		assertEquals(archive.toString(), send(3, "*ARCHIVE*", "*PASSWORD*", "arc pass", "*DONE*",
				"*FILES*", a.toString(), b.toString(), folder.toString(), "*DONE*",
				"*DESTINATION*", archive.toString(), "*DONE*", "*EXECUTE*"));
		assertEquals("Successfully expanded archive.", send(3, "*EXPAND*", "*PASSWORD*", "arc pass", "*DONE*",
				"*FILES*", archive.toString(), "*DONE*",
				"*DESTINATION*", expanded.toString(), "*DONE*", "*EXECUTE*"));
		assertEquals("first", Files.readString(expanded.resolve("a.txt")));
		assertEquals("second", Files.readString(expanded.resolve("b.txt")));
		assertEquals("third", Files.readString(expanded.resolve("dir/sub/c.txt")));
	}

	@Test
	@Order(3)
	void endProgramStopsServerAfterFinished() throws Exception {
		// Order 3 puts this last, because afterwards no server is left to connect to.
		assertEquals("Program will end when all threads complete.", send(1, "*END_PROGRAM*"));
		assertEquals("*BYE*", send(1, "*FINISHED*"));
		// *BYE* alone does not prove the server stopped; the process must also exit within 30
		// seconds.
		assertTrue(server.waitFor(30, TimeUnit.SECONDS), "server still running");
	}
}
