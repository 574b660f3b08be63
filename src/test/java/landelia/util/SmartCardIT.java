/*
 * Tests the card path end to end against a SoftHSM2 token built once for the class: login with a
 * PIN, alias listing, decryption with the card's private key, and the Swing panels that read
 * certificates. Each card-side run is a child JVM started through card or run, which executes main
 * or BrokenConfig.main with one of several modes and prints key=value lines. The JUnit side checks
 * for those lines in the combined output. The token, its key and certificate, and the generated
 * key.pem and cert.der all live in the shared static temp directory, so makeToken must run before
 * any test.
 */
package landelia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import landelia.SwingDriver;
import landelia.bean.SmartCardAlias;
import landelia.io.EWFile;
import landelia.io.WzdTransformer;
import landelia.ui.smartcard.KeyStorePanel;
import landelia.ui.smartcard.SmartCardDialog;
import landelia.ui.smartcard.SmartCardPanel;

/**
 * A SoftHSM2 token made here serves as the card. SoftHSM2 reads SOFTHSM2_CONF from the environment of
 * the process that loads it, so the card side runs in a child JVM (main below) with that variable and a
 * user home without a card configuration, so the bundled config/smartcard.cfg is used.
 */
class SmartCardIT {

	/**
	 * The SoftHSM2 PKCS#11 module, given to pkcs11-tool when writing the certificate and added as
	 * a card library in BrokenConfig.
	 */
	private static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";

	/**
	 * Static so that the single token made in makeToken serves every test in the class.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void makeToken() throws Exception {
		Files.createDirectories(dir.resolve("tokens"));
		Files.createDirectories(dir.resolve("home"));
		// Keeps the token store in the temp directory, so nothing outside it is read or changed.
		Files.writeString(dir.resolve("softhsm2.conf"), "directories.tokendir = " + dir.resolve("tokens")
				+ "\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n");
		// User PIN 1234 is the one the tests log in with; 5678 is the security officer PIN, which
		// only initialisation uses.
		run("softhsm2-util", "--init-token", "--free", "--label", "cardtest", "--so-pin", "5678", "--pin", "1234");
		// Makes a self-signed RSA key and certificate in the temp directory; later tests reuse
		// key.pem and cert.der.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-outform", "DER",
				"-out", "cert.der", "-days", "3650", "-subj", "/CN=Test Key Management");
		// The key and certificate share id 01 and one label, which makes them a pair on the token;
		// the label is the alias the tests expect to see.
		run("softhsm2-util", "--import", "key.pem", "--token", "cardtest", "--label", "Test Key Management",
				"--id", "01", "--pin", "1234");
		run("pkcs11-tool", "--module", LIB, "--token-label", "cardtest", "--login", "--pin", "1234",
				"--write-object", "cert.der", "--type", "cert", "--id", "01", "--label", "Test Key Management");
	}

	/**
	 * Runs a command in the temp directory with stderr merged into stdout and returns the output.
	 * It fails the test on a timeout or a nonzero exit and shows the output in the message.
	 */
	private static String run(String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		// Every tool and child JVM started here sees the test token, because SoftHSM2 reads this
		// variable from its own process environment.
		pb.environment().put("SOFTHSM2_CONF", dir.resolve("softhsm2.conf").toString());
		Process p = pb.start();
		// Reading all output before waiting keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/**
	 * Starts main in a child JVM with the given arguments. The classpath is the packaged JAR (the
	 * jar property, or target/security.jar) plus the location of these test classes, so the child
	 * can load both.
	 */
	private static String card(String... args) throws Exception {
		List<String> command = new java.util.ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("home"),
				"-cp", new File(System.getProperty("jar", "target/security.jar")).getAbsolutePath() + File.pathSeparator
						+ new File(SmartCardIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				SmartCardIT.class.getName()));
		command.addAll(Arrays.asList(args));
		return run(command.toArray(new String[0]));
	}

	/** The card side: log in with the PIN, list the aliases and, if asked, decrypt a file or use the wizard's tab. */
	public static void main(String[] args) throws Exception {
		// The first argument picks a Swing mode; any other value is taken as the PIN for a plain
		// login.
		if (args[0].equals("dialog") || args[0].equals("panel")) {
			try {
				if (args[0].equals("dialog"))
					dialog(args[1]);
				else
					panel(args[1]);
			} finally {
				// Exiting ends the child even though its frame is still open, and it exits with 0,
				// so the parent judges the run only by the lines it printed.
				System.exit(0);
			}
		}
		if (args[0].equals("tab")) {
			try {
				tab(args[1], args[2]);
			} finally {
				System.exit(0);
			}
		}
		SmartCard sc = SmartCard.getSmartCard();
		// Answers the first callback, expected to be a PasswordCallback, with the PIN from the
		// command line.
		sc.setCallbackHandler((Callback[] cbs) -> ((PasswordCallback) cbs[0]).setPassword(args[0].toCharArray()));
		// With PIN 1234 the tests expect "available=true aliases=[Test Key Management]"; with a
		// wrong PIN they expect "available=false aliases=[]".
		System.out.println("available=" + sc.isAvailable() + " aliases=" + sc.listCertAliases());
		// Given an input and an output path, decrypts the input with the first alias's private
		// key.
		if (args.length > 1) {
			// as SmartCardPanel.readCert and GuiMode.doDecrypt do it
			SmartCardAlias alias = sc.listCertAliases().get(0);
			X509Certificate cert = sc.getCertificate(alias.getAlias(), alias.getProvider().getBuilder());
			// The public key comes from the certificate, while the private key stays on the card
			// as a handle.
			KeyPair pair = new KeyPair(cert.getPublicKey(), sc.getPrivateKeyHandle(alias));
			// One input file and one null password slot to match it, so the key pair does the
			// decryption.
			WzdTransformer t = new WzdTransformer(new EWFile[] { new EWFile(args[1]) }, new File(args[2]),
					new char[][] { null }, pair, false, false, WzdTransformer.OverwriteOption.NO);
			t.setPkiProvider(alias.getProvider().getProvider().getName());
			t.decryptFilesToFiles();
			// The parent checks the output file rather than this line, but the line appears in its
			// assertion message when a check fails.
			System.out.println("errors=" + t.getErrors());
		}
	}

	/** As on the wizard's CAC/PIV tab: Access with each PIN in turn, each time once Access is enabled. */
	private static void tab(String... pins) throws Exception {
		// The frame is built on the event thread, and the button lookups below then wait on the
		// visible components.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(SmartCardPanel.getSmartCardPanel("Decrypt"));
			frame.pack();
			frame.setVisible(true);
		});
		for (String pin : pins) {
			// Waiting for an enabled Access button on each pass lets a second PIN go in after a
			// wrong first one has been handled.
			SwingDriver.click(SwingDriver.find(JButton.class, b -> b.getText().equals("Access") && b.isEnabled()));
			SwingDriver.find(JPasswordField.class, f -> true).setText(pin);
			SwingDriver.click(SwingDriver.find(JButton.class, b -> b.getText().equals("Ok")));
		}
		// The first list that has entries holds the certificate aliases; wrongPinIsRefused expects
		// its first element to be the token's label.
		System.out.println("listed=" + SwingDriver.find(JList.class, l -> l.getModel().getSize() > 0).getModel().getElementAt(0));
	}

	/** The export dialog: the PIN on its panel, then a double click on the listed certificate. */
	private static void dialog(String pin) throws Exception {
		// The dialog call returns only when the dialog closes, so it runs through invokeLater
		// while this thread drives the dialog. The future carries its return value or exception
		// back to this thread.
		CompletableFuture<Integer> result = new CompletableFuture<Integer>();
		SwingUtilities.invokeLater(() -> {
			try {
				result.complete(new SmartCardDialog(null).showSmartCardDialog());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		JList<?> list = listShownAfterPin(pin);
		SwingUtilities.invokeLater(() -> {
			Rectangle r = list.getCellBounds(0, 0);
			// A click count of 2 makes a double click, aimed 2 pixels inside the first cell so
			// that it lands on that cell.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		// The test expects 1 here after the double click on the read certificate.
		System.out.println("result=" + result.get(30, TimeUnit.SECONDS));
	}

	/** The wizard's CAC/PIV tab: Access and the PIN, then OK with what the panel selected. */
	private static void panel(String pin) throws Exception {
		SmartCardPanel panel = SmartCardPanel.getSmartCardPanel("Decrypt");
		// Prints each action command; the test expects "certificate selected" when the token's
		// certificate has been read.
		panel.addActionListener(e -> System.out.println("event=" + e.getActionCommand()));
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(panel);
			frame.pack();
			frame.setVisible(true);
		});
		SwingDriver.click(SwingDriver.find(JButton.class, b -> b.getText().equals("Access")));
		listShownAfterPin(pin);
		// Clicks the OK button only once it is enabled.
		SwingDriver.click(SwingDriver.find(JButton.class, b -> b.getText().equals("OK") && b.isEnabled()));
		// Queued after the events that OK started, so "done" prints only after they have run.
		SwingUtilities.invokeAndWait(() -> System.out.println("done"));
	}

	/** Gives the PIN, and once the certificates are listed tells on which thread that was done. */
	private static JList<?> listShownAfterPin(String pin) throws Exception {
		// The listener goes on before the PIN is given, so it reports the thread that fills the
		// list.
		JList<?> list = SwingDriver.find(JList.class, l -> true);
		list.addListSelectionListener(e -> System.out.println("listed on event thread=" + SwingUtilities.isEventDispatchThread()));
		enterPin(pin);
		// Returns once the list has entries, that is, once the certificates have been read.
		return SwingDriver.find(JList.class, l -> l.getModel().getSize() > 0);
	}

	private static void enterPin(String pin) throws Exception {
		SwingDriver.find(JPasswordField.class, f -> true).setText(pin);
		SwingDriver.click(SwingDriver.find(JButton.class, b -> b.getText().equals("Ok")));
	}

	@Test
	void cardListsItsCertificateAndDecryptsAFileEncryptedToIt() throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(dir.resolve("cert.der").toFile()));
		Path plain = Files.writeString(dir.resolve("plain.txt"), "hello card");
		WzdTransformer t = new WzdTransformer(new EWFile[] { new EWFile(plain.toFile()) }, null, new char[0][],
				new PublicKey[] { cert.getPublicKey() }, false, false, WzdTransformer.OverwriteOption.NO);
		t.encryptFilesToFiles();
		assertFalse(t.isFailed(), t.getErrors().toString());

		Path out = dir.resolve("out.txt");
		String result = card("1234", dir.resolve("plain.txt.wzd").toString(), out.toString());
		assertTrue(result.contains("available=true aliases=[Test Key Management]"), result);
		assertEquals("hello card", Files.readString(out), result);
	}

	/** The card side with a broken card configuration: add the SoftHSM library, save, count handles left on the file. */
	static class BrokenConfig {
		/**
		 * Run in a child whose home holds an unparseable smartcard.cfg. It prints whether the
		 * config was usable before and after adding the library, whether saving worked, and how
		 * many open handles still point at the file.
		 */
		public static void main(String[] args) throws Exception {
			SmartCard sc = SmartCard.getSmartCard();
			String result = "before=" + sc.isConfigAvailable();
			sc.addSmartCardLib("SoftHSM", LIB, "linux");
			result += " after=" + sc.isConfigAvailable() + " saved=" + sc.saveConfig();
			long open = 0;
			// Each /proc/self/fd entry is a link to a file this JVM has open; a link ending in
			// smartcard.cfg counts as a handle left open.
			for (Path fd : Files.newDirectoryStream(Path.of("/proc/self/fd")))
				open += Files.readSymbolicLink(fd).toString().endsWith("smartcard.cfg") ? 1 : 0;
			System.out.println(result + " open=" + open);
		}
	}

	@Test
	void brokenConfigurationIsReplacedBySaving() throws Exception {
		// The per-user card configuration path under the child's home, filled with text that is
		// not a configuration.
		Path cfg = Files.createDirectories(dir.resolve("broken/.EncryptionWizard/config")).resolve("smartcard.cfg");
		Files.writeString(cfg, "not a card configuration");
		String result = run(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("broken"), "-cp",
				new File(System.getProperty("jar", "target/security.jar")).getAbsolutePath() + File.pathSeparator
						+ new File(SmartCardIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				BrokenConfig.class.getName());
		// The config starts unusable, becomes usable once the library is added, saves, and leaves
		// no handle open.
		assertTrue(result.contains("before=false after=true saved=true open=0"), result);
		assertTrue(Files.readString(cfg).contains(LIB));
	}

	@Test
	void wrongPinIsRefused() throws Exception {
		// A wrong PIN yields no login and an empty alias list.
		String result = card("9999");
		assertTrue(result.contains("available=false aliases=[]"), result);
		// On the tab, a wrong PIN followed by the right one still ends with the certificate
		// listed.
		result = card("tab", "9999", "1234");
		assertTrue(result.contains("listed=Test Key Management"), result);
	}

	@Test
	void certificatesAreListedOnTheEventThreadAndOnlyAReadCertificateIsChosen() throws Exception {
		String result = card("dialog", "1234");
		// "thread=false" would mean the list was filled off the event thread.
		assertTrue(result.contains("listed on event thread=true") && !result.contains("thread=false"), result);
		assertTrue(result.contains("result=1"), result);
		result = card("panel", "1234");
		assertTrue(result.contains("listed on event thread=true") && !result.contains("thread=false"), result);
		assertTrue(result.contains("event=certificate selected"), result);

		// A card whose certificate the panel does not preselect: OK, with no selection, chooses none
		String conf = "SOFTHSM2_CONF=" + dir.resolve("signing.conf");
		Files.createDirectories(dir.resolve("signing"));
		Files.writeString(dir.resolve("signing.conf"), "directories.tokendir = " + dir.resolve("signing")
				+ "\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n");
		// env sets SOFTHSM2_CONF for the command it runs, replacing the value that run puts in the
		// environment, so these tools use the signing store.
		run("env", conf, "softhsm2-util", "--init-token", "--free", "--label", "signing", "--so-pin", "5678", "--pin", "1234");
		run("env", conf, "softhsm2-util", "--import", "key.pem", "--token", "signing", "--label", "Test Signing",
				"--id", "02", "--pin", "1234");
		run("env", conf, "pkcs11-tool", "--module", LIB, "--token-label", "signing", "--login", "--pin", "1234",
				"--write-object", "cert.der", "--type", "cert", "--id", "02", "--label", "Test Signing");
		// The panel mode started directly through env, so the child JVM sees the signing token
		// instead of the first one.
		result = run("env", conf, System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("home"), "-cp",
				new File(System.getProperty("jar", "target/security.jar")).getAbsolutePath() + File.pathSeparator
						+ new File(SmartCardIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				SmartCardIT.class.getName(), "panel", "1234");
		// The child must finish, select no certificate, and show the read failure message.
		assertTrue(result.contains("done") && !result.contains("event=certificate selected")
				&& result.contains("Unable to read the certificate"), result);
	}

	@Test
	void keyFileChooserShowsPkcs12Files() throws Exception {
		// An empty file is enough, because the check below only asks whether the chooser's filter
		// accepts it.
		File key = Files.write(dir.resolve("key.p12"), new byte[0]).toFile();
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(KeyStorePanel.getKeyStorePanel());
			frame.pack();
			frame.setVisible(true);
		});
		// The Location... button opens the file chooser, which find then waits for.
		SwingDriver.click(SwingDriver.find(JButton.class, b -> b.getText().equals("Location...")));
		JFileChooser chooser = SwingDriver.find(JFileChooser.class, c -> true);
		boolean shown = chooser.getFileFilter().accept(key);
		// Cancelling and disposing on the event thread closes the chooser and frame before the
		// assertion, so no window stays open.
		SwingUtilities.invokeAndWait(() -> {
			chooser.cancelSelection();
			frame.dispose();
		});
		assertTrue(shown);
	}
}
