/*
 * Starts the application. It decides from the display and console whether problems are shown in a
 * dialog, printed to stderr or kept silent. It then checks the Java version, installs a default
 * handler for uncaught exceptions, parses the options and sets logging levels. Next it loads the
 * crypto library and escrow keys, and finally hands the parsed options to socket-server,
 * command-line or GUI mode. The mode in INTERACTIVE is shared static state: main sets it first,
 * and dumpFailure and informUserError read it, so informUserError throws if it is called before
 * main has run.
 */
package landelia.wizard;

import landelia.Constants;
import landelia.util.CryptoJManager;
import landelia.util.EscrowKeyManager;
import landelia.util.SysUtils;
import landelia.util.commandline.CommandLine;
import landelia.util.commandline.CommandLineOption;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.IOException;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class EncryptionWizard {

	private static final Logger LOGGER;
	private static final Logger PARENT_LOGGER;

	/**
	 * WINDOWED shows dialogs, TEXTONLY prints to stderr, ATTIC reports nothing to the user, and
	 * UNSET marks that main has not yet decided.
	 */
	private enum Interactivity {
		WINDOWED,
		TEXTONLY,
		ATTIC,
		UNSET
	}

	private static Interactivity INTERACTIVE;

	/**
	 * When okay is true, text holds the raw version string; otherwise it holds the message to show
	 * the user.
	 */
	private static class VersionCheck {

		public final boolean okay;
		public final String text;

		public VersionCheck(boolean ok, String msg) {
			okay = ok;
			text = msg;
		}
	}

	/**
	 * The label is put into the logged message, so the log shows the phase in which the handler
	 * was installed.
	 */
	private static class TopCatcher implements Thread.UncaughtExceptionHandler {

		final String label;

		public TopCatcher(String lbl) {
			label = lbl;
		}

		@Override
		public void uncaughtException(Thread thd, Throwable ex) {

			if (ex instanceof ThreadDeath) {
				// A stopped thread is not treated as a failure
				return;
			}
			// Logging and then exiting with status 2 means an uncaught exception in any thread
			// without its own handler ends the whole process.
			EncryptionWizard.logFailure("<" + label
				+ "> uncaught exception in thread " + thd.getName(), ex);
			System.exit(2);
		}
	}

	static {

		LOGGER = Logger.getLogger(EncryptionWizard.class.getCanonicalName());
		PARENT_LOGGER = Logger.getLogger("landelia");
		INTERACTIVE = Interactivity.UNSET;
	}

	/**
	 * Only the top throwable's stack frames are listed, one per line; each chained cause
	 * contributes just its message. The text is returned and also printed to stderr unless the
	 * mode is ATTIC.
	 */
	public static String dumpFailure(final String msg, final Throwable thr) {

		String result = "<EW> Serious error (" + msg
			+ ") of type " + thr.getClass().getCanonicalName()
			+ ", message is <<" + thr.getMessage()
			+ ">>, stack trace is:\n";

		for (StackTraceElement elem : thr.getStackTrace()) {
			result += elem.toString() + "\n";
		}

		result += "<EW> Chained cause follows:  ";
		Throwable cause = thr.getCause();

		if (cause == null) {
			result += "unknown\n";
		} else {
			result += cause.getMessage() + "\n";

			// Walks getCause until it returns null, adding one message line per deeper cause.
			while (null != (cause = cause.getCause())) {
				result += cause.getMessage() + "\n";
			}
		}

		if (INTERACTIVE != Interactivity.ATTIC) {
			System.err.println(result);
		}

		return result;
	}

	public static String logFailure(final String msg, final Throwable thr) {

		String result = dumpFailure(msg, thr);
		LOGGER.severe(result);
		return result;
	}

	/**
	 * Returns msg unchanged so a caller can log or rethrow the same text; in ATTIC mode the call
	 * only returns.
	 */
	public static String informUserError(String msg, String title) {
		switch (INTERACTIVE) {
			case ATTIC:
				break;
			case WINDOWED:
				JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
				break;
			case TEXTONLY:
				System.err.printf("|ERROR| %s:  %s\n", title, msg);
				break;
			case UNSET:
				// Reaching this means main has not yet chosen a mode.
				throw new RuntimeException(String.format(
					"Tried to inform the user about <<%s>> but interactivity status was never determined!", msg));
		}

		return msg;
	}

	/**
	 * A record is printed only if both the logger level and the handler level let it through, so
	 * every root handler is set to stdLevel as well as the landelia logger; otherwise a handler's
	 * own level could drop FINEST records even when -v is given.
	 */
	private static void setupConsoleLogHandler(Level stdLevel) {

		// Get handlers from the root logger
		Logger appLog = Logger.getLogger("");
		Handler[] ha = appLog.getHandlers();
		Formatter f;

		for (Handler h : ha) {
			if (h instanceof ConsoleHandler) {
				ConsoleHandler ch = (ConsoleHandler) h;
				f = new SimpleFormatter() {
					@Override
					public String format(LogRecord r) {
						// SimpleFormatter output already ends with a line separator, so each
						// record is followed by a blank line.
						return super.format(r) + '\n';
					}
				};
				ch.setFormatter(f);
			}

			h.setLevel(stdLevel);
		}

		appLog = Logger.getLogger("landelia");
		appLog.setLevel(stdLevel);
	}

	private static CommandLine setupCommandLineHandler() {
		CommandLine cl = new CommandLine();
		cl.addAction('e', "Encrypt files");
		cl.addAction('a', "Create an archive");
		cl.addAction('d', "Decrypt files");
		cl.addAction('x', "Expand an archive to a given path");
		cl.addAction('s', "Let the Wizard GUI decide what to do based on the input file types");
		cl.addAction('H', "MD5 or SHA2 file hashes", "HASH_TYPE");
		cl.addAction('w', "Enable web mode", "WEBLOG_PATH");
		cl.addSwitch('c', "Enable compression");
		cl.addSwitch('r', "Enable secure erasure (command line only)");
		cl.addSwitch('v', "Enable verbose logging");
		cl.addSwitch('u', "Turn off user input/output (For scripting purposes)");
		cl.addSwitch('o', "Enable overwrite of files");
		cl.addAction('g', "Generate random passwords for each file and\n\twrite them to the given path", "PASS_PATH");
		cl.addSwitch('l', "Leave original files");
		cl.addSwitch('p', "Specify a password for encryption or decryption", "PASSWORD");
		cl.addAction('k', "Specify a X509 key file location for encryption, \n\tdecryption, archive, or expansion", "KEY_FILE");
		cl.addAction('P', "Specify the key file pin/passphrase", "KEY_PASSPHRASE");
		cl.addAction('m', "Specify the location of a file containing the \n\tmetadata for the target files", "META_FILE");
		cl.addAction('t', "Location of the target directory or file for \n\tencryption, decryption, archive, or expansion", "TARGET_LOC");
		// Keychain file to open at startup if running GUI
		cl.addAction('y', "Specify a keychain file(.wzk) to open at start", "KEYCHAIN_PATH");
		// Checked before every other action in main, so -n selects socket-server mode whatever
		// else is given.
		cl.addAction('n', "Run as a socket server on port 4444");
		cl.addAction('h', "Print a list of available options");

		return cl;
	}

	public static void printUsage(CommandLine cl) {

		// The jar name is the last path segment of the URL of the jar that holds CommandLine, for
		// example "wizard.jar" from ".../lib/wizard.jar".
		URL jarUrl = SysUtils.getContainingJarUrl(cl.getClass());
		String[] parts = jarUrl.getPath().split("/");
		String jar = parts[parts.length - 1];

		System.out.println("Usage: java -jar "
			+ jar + " [-v | -u] [-c] [-l] [-r] [-o] [-w] [-y KEYCHAIN_PATH] "
			+ "[-h | -e | -d | -a | -x | -s | -H HASH_TYPE] "
			+ "[-t TARGET_LOC] [-p PASSWORD|-g PASSWORD_FILE] "
			+ "[-k KEY_FILE][-P KEY_PIN][-m METADATA_FILE] FILE1 FILE2 ...\n");

		for (CommandLineOption opt : cl.getAvailableOptions()) {
			System.out.printf("  -%s    %s\n",
				opt.getId(), opt.getDesc());
		}
	}

	private static VersionCheck isValidJava() {

		String verS = System.getProperty("java.version");
		// A suffix such as "-ea" or "-internal" is split off with the dots
		String[] parts = verS.split("[^0-9]+");
		// For "1.8.0_292" the parts are 1, 8, 0, 292, giving major 1 and minor 8; for "17.0.2" the
		// major version is 17.
		int majorVersion = Integer.parseInt(parts[0]);
		// Newer version strings may consist of the major version only
		int minorVersion = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		// {1, 6} stands for version 1.6; any major version above 1 passes without looking at the
		// minor version.
		int requirement[] = {1, 6};

		if ((majorVersion > 1) // Major version > what we require
				|| (majorVersion == requirement[0]
				&& minorVersion >= requirement[1])) {
			return new VersionCheck(true, verS);
		} else {
			return new VersionCheck(false, "Encryption Wizard "
				+ Constants.VERSION + " requires "
				+ "Java " + requirement[1] + " (JRE 1." + requirement[1] + ")"
				+ " or newer.");
		}
	}

	// Entry point to the whole application
	public static void main(String[] args) {

		boolean headless;

		try {
			headless = GraphicsEnvironment.isHeadless();
		} catch (HeadlessException e) {
			headless = true;
		}

		boolean stdin;

		try {
			System.in.available();
			stdin = true;
		} catch (IOException e) {
			stdin = false;
		}

		// Whether a console is attached separates TEXTONLY from ATTIC when there is no display.
		boolean tty = (System.console() != null);

		if (headless) {
			INTERACTIVE = tty
				? Interactivity.TEXTONLY : Interactivity.ATTIC;
		} else {
			INTERACTIVE = Interactivity.WINDOWED;
		}

		// Runs after INTERACTIVE is set, so informUserError can report a bad runtime in the right
		// way.
		VersionCheck ck = isValidJava();

		if (!ck.okay) {
			if (INTERACTIVE == Interactivity.WINDOWED) {
				// Set look and feel for the error dialog
				try {
					// The look and feel is set only so the error dialog matches the platform; a
					// failure here is ignored and the dialog still appears.
					UIManager.setLookAndFeel(
						UIManager.getSystemLookAndFeelClassName());
				} catch (Exception ignored) {
				}
			}

			informUserError(ck.text, "Incorrect Java Runtime");
			System.exit(1);
		}

		Thread.UncaughtExceptionHandler handler;

		try {
			handler = new TopCatcher("init");
			Thread.setDefaultUncaughtExceptionHandler(handler);
		} catch (Throwable e) {
			// Similar to informUserError() but we need to print our stack
			// trace in this case
			informUserError(e.getMessage(), "Couldn't set uncaught thread handler");
			dumpFailure("Couldn't set uncaught thread handler", e);
			return;
		}

		CommandLine cl = null;

		// With no arguments cl stays null, which skips the verbosity flags and leads to a GUI
		// started with an empty CommandLine.
		if (args.length > 0) {
			try {
				cl = setupCommandLineHandler();
				cl.parse(args);
			} catch (IllegalArgumentException ex) {
				LOGGER.warning(ex.getMessage());
				printUsage(cl);
				// Exits with status 2 after the warning and the usage text; -h instead exits with
				// status 0.
				System.exit(2);
			}

			if (cl.hasOption('h')) {
				printUsage(cl);
				System.exit(0);
			}
		}

		// Debug mode forces ALL and overrides the flags; otherwise -v takes precedence over -u,
		// and -u turns output off.
		Level stdLevel = Level.INFO;

		if (Constants.isDebug()) {
			stdLevel = Level.ALL;
		} else if (cl != null) {
			if (cl.hasOption('v')) {
				stdLevel = Level.FINEST;
			} else if (cl.hasOption('u')) {
				stdLevel = Level.OFF;
			}
		}

		setupConsoleLogHandler(stdLevel);

		LOGGER.log(Level.INFO, "INIT; JVM {0} running Encryption Wizard {1}, {2}",
			new Object[]{ck.text, Constants.VERSION, Constants.IMPLEMENTATION});

		boolean assertMode = false;
		// The assignment runs only when assertions are enabled, so assertMode reports whether the
		// JVM was started with -ea.
		assert assertMode = true; // INTENTIONAL!
		LOGGER.finer("INIT; assertions are " + (assertMode ? "ON" : "OFF"));

		CryptoJManager.loadCryptoJ();

		try {
			EscrowKeyManager escrowMan = EscrowKeyManager.getManager();
			int keyCount = escrowMan.size();
			LOGGER.log(Level.FINE, "Loaded {0} escrow keys", keyCount);
		} catch (Exception ex) {
			// A failure to load escrow keys is shown to the user, but startup continues.
			informUserError(ex.getMessage(), "Problem loading escrow key certificates");
		}

		if (cl != null) {
			// Actions without web, GUI-select or keychain options run on the command line.
			if (cl.hasOption('n')) {
				SocketServerMode.start(cl);
			} else if (cl.hasActions() && !cl.hasOption('w')
					&& !cl.hasOption('s') && !cl.hasOption('y')) {
				CommandLineMode.start(cl);
			} else {
				GuiMode.startGUI(cl);
			}
		} else {
			// Just start a regular GUI...
			GuiMode.startGUI(new CommandLine());
		}
	}
}
