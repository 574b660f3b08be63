/*
 * Serves one client socket as a line-based command protocol that drives file encryption,
 * decryption, archiving and archive expansion through WzdTransformer. run opens the streams, sends
 * *READY*, then passes each received line to processInput and writes back any non-null reply.
 * processInput keeps a top-level state plus one sub-state per operation. Marker lines such as
 * *FILE* select a sub-state, plain lines in that sub-state store values in actionProperties, and
 * *DONE* returns to the operation's waiting sub-state. *EXECUTE* hands the stored values to a
 * fresh transformer, runs it and, when it reaches the end, resets everything to WAITING; for
 * encrypt and decrypt with no key or password supplied, a Swing wizard collects them instead.
 */
package landelia.util.socket;

import landelia.io.EWFile;
import landelia.io.WzdMeta;
import landelia.io.WzdTransformer;
import landelia.ui.wizards.DecryptConfigWizard;
import landelia.ui.wizards.DeleteFilePanel;
import landelia.ui.wizards.EncryptConfigWizard;
import landelia.util.CryptoJManager;
import landelia.util.EscrowKeyManager;
import landelia.util.GuiUtils;
import landelia.wizard.CommandLineMode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * One instance per accepted socket; every state field below is per instance, so each connection
 * keeps its own protocol position and its own collected values.
 */
public class EwThread extends Thread {
	//Top level states
	private static enum State {
		WAITING, ENCRYPT, DECRYPT, ARCHIVE, EXPAND
	};

	//Encrypt states
	private static enum EncryptState {
		WAITING, PASSWORD, KEYS, METADATA, FILE, DESTINATION, DATA
	};

	//Decrypt states
	private static enum DecryptState {
		WAITING, PASSWORD, KEY, FILE, DESTINATION, DATA
	};

	//Archive states
	private static enum ArchiveState {
		WAITING, PASSWORD, KEYS, METADATA, DESTINATION, FILES
	};

	//Expand states
	private static enum ExpandState {
		WAITING, PASSWORD, KEY, DESTINATION, FILES, DATA
	};

	/**
	 * Checked first by processInput; the matching sub-state field decides the rest.
	 */
	private State state = State.WAITING;
	/**
	 * Read only inside the ENCRYPT branch, except that the password-logging test reads all four
	 * sub-states on every line.
	 */
	private EncryptState encryptState = EncryptState.WAITING;
	private DecryptState decryptState = DecryptState.WAITING;
	private ArchiveState archiveState = ArchiveState.WAITING;
	private ExpandState expandState = ExpandState.WAITING;

	/**
	 * Values gathered for the pending operation, under the keys "file", "destination", "password",
	 * "passwords", "keys", "key" and "files". Value types differ by key (File, char[], lists of
	 * certificates, strings or files) and are cast when read, so each key must be stored with the
	 * type its reader expects. Cleared at the end of each *EXECUTE* that gets past its early
	 * checks.
	 */
	private HashMap<String, Object> actionProperties = new HashMap<String, Object>();
	/**
	 * The instance made in run is replaced by a new one at each *EXECUTE*, so settings from one
	 * operation never reach the next.
	 */
	private WzdTransformer transformer = null;

	private Socket clientSocket = null;
	private PrintWriter outWriter = null;
	private BufferedReader inReader = null;
	/**
	 * Set only by *END_PROGRAM*; this class does nothing with it beyond exposing it through
	 * getEndProgram.
	 */
	private Boolean endProgram = false;

	/**
	 * The target to use for logging.
	 */
	public final static Logger LOG = Logger.getLogger(EwThread.class.getName());

	/**
	 * Only stores the socket; the streams are opened later in run, on this thread.
	 */
	public EwThread(Socket threadClientSocket) {
		clientSocket = threadClientSocket;
	}

	/**
	 * Session protocol: a *READY* line after setup, then at most one reply line per request line.
	 * The finally block closes reader, writer and socket whether the loop ended at end of stream,
	 * on *BYE* or through an IOException.
	 */
	public void run () {
		String inputLine, outputLine;

		try {
			// Initialize Streams
			outWriter = new PrintWriter(clientSocket.getOutputStream(), true);
			inReader = new BufferedReader(new InputStreamReader(clientSocket
					.getInputStream()));
			transformer = this.createTransformer();
			if (outWriter == null || inReader == null || transformer == null) {
				if (outWriter != null)
					outWriter.println("Error initializing socket listener.");
				return;
			}

			// Send signal to proceed to client.
			outWriter.println("*READY*");

			// readLine returns null once the client closes its side, which ends the session
			// without any *BYE*.
			while ((inputLine = inReader.readLine()) != null) {
				outputLine = processInput(inputLine);
				// Many archive and expand lines produce no reply (sub-state changes, accepted
				// keys, files and destinations), so a client must not wait for an answer to those
				// lines.
				if (outputLine != null)
					outWriter.println(outputLine);
				// *BYE* comes only from *FINISHED* while the top-level state is WAITING.
				if ("*BYE*".equals(outputLine)) {
					outWriter.println(outputLine);
					break;
				}
			}

		} catch (IOException e) {
			LOG.severe("Error communicating with client socket. Attempting to close communications.");
		} finally {
			if (inReader != null) {
				try {
					inReader.close();
				} catch (IOException e) {
					LOG.severe("Unable to close communications from client socket.");
				}
			}
			if (outWriter != null)
				outWriter.close();
			try {
				clientSocket.close();
			} catch (IOException e) {
				LOG.severe("Unable to close socket connection with client.");
			}
		}
	}

	/**
	 * Interprets one line by the current state and sub-state, updates those fields and
	 * actionProperties, and returns the reply or null. Example: *ENCRYPT*, *FILE*, /tmp/a.txt,
	 * *DONE*, *EXECUTE* stores the File under "file", then, with no keys or password stored, shows
	 * the encrypt wizard and writes /tmp/a.txt.wzd, replying with that absolute path.
	 */
	private String processInput (String input) {
		String output = null;

		// run never passes null, because its loop stops when readLine returns null.
		if (input == null)
			return "Input cannot be empty or null.";

		// Password lines are not logged.
		if (encryptState != EncryptState.PASSWORD && decryptState != DecryptState.PASSWORD
				&& archiveState != ArchiveState.PASSWORD && expandState != ExpandState.PASSWORD)
			LOG.info(input);

		switch (state) {
			case WAITING:
				// Markers are compared exactly and case-sensitively; any surrounding whitespace
				// turns a marker into unexpected input.
				if (input.equals("*ENCRYPT*")) {
					state = State.ENCRYPT;
					output = "Entering Encrypt State.";
				} else if (input.equals("*DECRYPT*")) {
					state = State.DECRYPT;
					output = "Entering Decrypt State.";
				} else if (input.equals("*ARCHIVE*")) {
					state = State.ARCHIVE;
					output = "Entering Archive State.";
				} else if (input.equals("*EXPAND*")) {
					state = State.EXPAND;
					output = "Entering Expand State.";
				} else if (input.equals("*END_PROGRAM*")) {
					// Only records the request; this session keeps running and still needs
					// *FINISHED* or a closed stream to end.
					this.endProgram = true;
					output = "Program will end when all threads complete.";
				} else if (input.equals("*FINISHED*")) {
					output = "*BYE*";
				} else {
					output = "Unexpected input from client: " + input;
				}
				break;
			case ENCRYPT:
				switch (encryptState) {
					case WAITING:
						if (input.equals("*PASSWORD*")) {
							encryptState = EncryptState.PASSWORD;
							output = "Entering Encrypt Password State.";
						} else if (input.equals("*KEYS*")) {
							encryptState = EncryptState.KEYS;
							output = "Entering Encrypt Keys State.";
						} else if (input.equals("*METADATA*")) {
							encryptState = EncryptState.METADATA;
							output = "Entering Encrypt Metadata State.";
						} else if (input.equals("*FILE*")) {
							encryptState = EncryptState.FILE;
							output = "Entering Encrypt File State.";
						} else if (input.equals("*DESTINATION*")) {
							encryptState = EncryptState.DESTINATION;
							output = "Entering Encrypt Destination State.";
						} else if (input.equals("*DATA*")) {
							encryptState = EncryptState.DATA;
							output = "Entering Encrypt Data State.";
						} else if (input.equals("*EXECUTE*")) {
							// Without a file nothing runs and the states stay as they are, so the
							// client can send *FILE* and then *EXECUTE* again.
							if (!actionProperties.containsKey("file")) {
								output = "No file specified for encryption.";
								break;
							}
							transformer = createTransformer();
							File encryptFile = (File) actionProperties.get("file");
							LOG.info("Encrypting file: " + encryptFile.getName());

							PublicKey[] pks = null;
							char[][] passwords = null;
							WzdMeta meta = null;

							// Set up destination file
							File destFile = null;
							if (actionProperties.containsKey("destination"))
								destFile = (File) actionProperties
										.get("destination");
							else
							{
								// Default destination appends ".wzd" to the source path, e.g.
								// /data/report.pdf becomes /data/report.pdf.wzd.
								String wzdPath = encryptFile.getAbsolutePath() + ".wzd";
								destFile = new File(wzdPath);
							}

							// The wizard appears only when neither keys nor a password were sent;
							// if either is present no dialog is shown, and escrow keys are added
							// to the key set only in that else branch.
							if (!actionProperties.containsKey("keys") && !actionProperties.containsKey("password"))
							{
								try {
									// The look and feel is set before the frame is built so that
									// the wizard uses it; a failure only logs a warning and the
									// wizard still opens.
									UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
									System.setProperty("apple.laf.useScreenMenuBar", "true");
								} catch (Exception e) {
									LOG.warning("Failed to set system look and feel");
								}

								final JFrame frame = new JFrame();
								frame.setTitle("Encryption Wizard");
								EncryptConfigWizard encryptWizard = new EncryptConfigWizard(frame, DeleteFilePanel.DeleteFiles.NEVER);
								frame.setMinimumSize(new Dimension(450, 350));
								frame.setPreferredSize(new Dimension(450, 350));
								frame.pack();
								GuiUtils.fixMinimumFrameSize(frame, frame.getPreferredSize());
								frame.getToolkit().setDynamicLayout(true);
								frame.setLocationByPlatform(true);
								// Setting always-on-top just after showing and clearing it again
								// lifts the window above others once, then lets it behave like a
								// normal window.
								frame.setVisible(true);
								frame.setAlwaysOnTop(true);
								frame.toFront();
								frame.requestFocus();
								frame.setAlwaysOnTop(false);
								// Results are read only when the wizard reports completion;
								// otherwise pks, passwords and meta stay null when handed to the
								// transformer.
								boolean completed = encryptWizard.getEncryptSettings(false, true);
								if (completed && encryptWizard.getPubKeys() != null) {
									pks = encryptWizard.getPubKeys().toArray(
									new PublicKey[0]);
								}
								if (completed && encryptWizard.getPasswords() != null) {
									passwords = encryptWizard.getPasswords().toArray(
											new char[0][]);
								}
								if (completed && encryptWizard.getMeta() != null) {
									meta = encryptWizard.getMeta();
								}

								frame.dispose();
							}
							else
							{
								//Check for passed in keys and passwords
								//Add key escrow raw keys if escrow feature on
								List<PublicKey> pubKeys = null;
								try {
									// Any failure while fetching escrow keys is logged and treated
									// as having none, so encryption continues with the client's
									// certificates only.
									if ((EscrowKeyManager.getManager().size() > 0)) {
										pubKeys = new ArrayList<PublicKey>(Arrays.asList(EscrowKeyManager
												.getManager()
												.getPublicKeys()));
										LOG.info("Adding escrow keys to encrypt set");
									}
								} catch (Exception e) {
									LOG.info(
													"Error trying to obtain escrow keys. "
															+ e.getMessage());
									pubKeys = null;
								}
								
								//Add any keys received from the client
								if (actionProperties.containsKey("keys")) {
									if (pubKeys == null) {
										pubKeys = new ArrayList<PublicKey>();
									}
									// Holds the X509Certificate objects gathered in the KEYS
									// sub-state; only their public keys are passed on.
									ArrayList<X509Certificate> results = (ArrayList<X509Certificate>) actionProperties.get("keys");
									for (X509Certificate cert : results) {
										pubKeys.add(cert.getPublicKey());
									}
								}
								// An empty combined list leaves pks null rather than an empty
								// array.
								if (pubKeys != null && pubKeys.size() > 0) {
									pks = pubKeys
											.toArray(new PublicKey[0]);
								}

								// Only one password reaches the transformer: each PASSWORD line
								// overwrites the stored value, so the last line before *DONE*
								// wins.
								if (actionProperties.containsKey("password")) {
									passwords = new char[1][];
									passwords[0] = (char[])actionProperties.get("password");
								}
							}

							try {
								transformer.setBeginFiles(new EWFile[] { new EWFile(encryptFile) });
								transformer.setDestinationFile(destFile);
								// meta is null unless the wizard supplied it, because the METADATA
								// sub-state stores nothing in socket mode.
								transformer.setFileMetadata(meta);
								transformer.setPassphrases(passwords);
								transformer.setEncryptKeys(pks);
								transformer.encryptFilesToFiles();
								// A success reply is the absolute destination path; both an
								// isFailed result and an exception produce the same fixed failure
								// text.
								output = transformer.isFailed() ? "Encryption was unsuccessful." : destFile.getAbsolutePath();
							} catch (Exception e) {
								output = "Encryption was unsuccessful.";
								LOG.warning("Encryption error: " + e.getMessage());
								System.out.println(e);
							}

							// The reset follows success and failure alike, so after a failed run
							// every value has to be sent again.
							state = State.WAITING;
							encryptState = EncryptState.WAITING;
							actionProperties.clear();
						} else {
							output = "Unexpected encrypt input from client: " + input;
						}
						break;
					case PASSWORD:
						if (input.equals("*DONE*")) {
							encryptState = EncryptState.WAITING;
							output = "Exiting Encryption Password State.";
						} else if (input.length() > 0) {
							// Kept as char[] because the transformer takes passphrases as
							// char[][].
							actionProperties.put("password", input.toCharArray());
							output = "Password accepted.";
						} else {
							output = "Password must be greater than 0 length.";
						}
						break;
					case KEYS:
						if (input.equals("*DONE*")) {
							encryptState = EncryptState.WAITING;
							output = "Exiting Encryption Keys State.";
						} else  {
							FileInputStream certFile = null;
							try {
								// Each line is a path to an X.509 certificate file; on any failure
								// the reply names the path and nothing is stored.
								certFile = new FileInputStream(new File(input));
								// The standard X.509 factory accepts both DER and Base64
								// PEM-encoded certificates.
								java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
								X509Certificate cert = (X509Certificate) cf.generateCertificate(certFile);
								ArrayList<X509Certificate> keys = null;
								if (actionProperties.containsKey("keys"))
									keys = (ArrayList<X509Certificate>) actionProperties.get("keys");
								else {
									keys = new ArrayList<X509Certificate>();
									actionProperties.put("keys", keys);
								}
								keys.add(cert);
								output = "Certificate accepted.";
							} catch (Exception e) {
								output = "Error loading certificate at " + input;
							} finally {
								// If opening the file failed, certFile is null and close throws a
								// NullPointerException, which the empty catch absorbs.
								try {
									certFile.close();
								} catch (Exception e) {}
							}
						}
						break;
					case METADATA:
						if (input.equals("*DONE*")) {
							encryptState = EncryptState.WAITING;
							output = "Exiting Encryption Metadata State.";
						} else {
							// Metadata lines are answered but ignored; only *DONE* has an effect
							// here.
							output = "Not currently supported in socket mode.";
						}
						break;
					case FILE:
						if (input.equals("*DONE*")) {
							encryptState = EncryptState.WAITING;
							output = "Exiting Encryption File State.";
						} else  {
							File file = new File(input);
							// Only paths that exist are stored, and a later valid line replaces
							// the earlier file.
							if ((file != null) && (file.exists())) {
								actionProperties.put("file", file);
								output = "File successfully set.";
							} else {
								output = "File not found at path: " + input;
							}
						}
						break;
					case DESTINATION:
						if (input.equals("*DONE*")) {
							encryptState = EncryptState.WAITING;
							output = "Exiting Encryption Destination State.";
						} else  {
							File file = new File(input);
							// The destination need not exist; any line is stored, and a later line
							// replaces it.
							if ((file != null)) {
								actionProperties.put("destination", file);
								output = "File successfully set.";
							} else {
								output = "File not found at path: " + input;
							}
						}
						break;
					case DATA:
						if (input.equals("*DONE*")) {
							encryptState = EncryptState.WAITING;
							output = "Exiting Encryption Data State.";
						} else {
							output = "Not currently supported in socket mode.";
						}
						break;
					default:
						output = "Input not supported for Encrypt Mode: " + input;
				}
				break;
			case DECRYPT:
				switch (decryptState) {
					case WAITING:
						if (input.equals("*PASSWORD*")) {
							decryptState = DecryptState.PASSWORD;
							output = "Entering Decryption Password State.";
						} else if (input.equals("*KEY*")) {
							decryptState = DecryptState.KEY;
							output = "Entering Decryption Key State.";
						} else if (input.equals("*FILE*")) {
							decryptState = DecryptState.FILE;
							output = "Entering Decryption File State.";
						} else if (input.equals("*DESTINATION*")) {
							decryptState = DecryptState.DESTINATION;
							output = "Entering Decryption Destination State.";
						} else if (input.equals("*DATA*")) {
							decryptState = DecryptState.DATA;
							output = "Entering Decryption Data State.";
						} else if (input.equals("*EXECUTE*")) {
							transformer = createTransformer();
							File decryptFile = null;
							if (actionProperties.containsKey("file")) {
								decryptFile = (File) actionProperties.get("file");
								LOG.info("Decrypting file: " + decryptFile.getName());
							} else {
								// With no file, the states stay as they are, so the client can
								// supply one and retry.
								output = "No file specified for encryption.";
								break;
							} 
							

							File destFile = null;
							if (actionProperties.containsKey("destination")) {
								destFile = (File) actionProperties.get("destination");
							} else {
								// Default destination drops a trailing ".wzd", e.g.
								// /data/report.pdf.wzd becomes /data/report.pdf; for any other
								// name the reply asks for a destination and the states stay as
								// they are.
								String wzdPath = decryptFile.getAbsolutePath();
								if (wzdPath.endsWith(".wzd")) {
									destFile = new File(wzdPath.substring(0, wzdPath.length()-4));
								} else {
									output = "No destination file specified and file does not end in .wzd";
									break;
								}
							} 
							

							char[] password = null;
							KeyPair keyPair = null;

							if (!actionProperties.containsKey("key") && !actionProperties.containsKey("password"))
							{
								try {
									UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
									System.setProperty("apple.laf.useScreenMenuBar", "true");
								} catch (Exception e) {
									LOG.warning("Failed to set system look and feel");
								}

								final JFrame frame = new JFrame();
								frame.setTitle("Encryption Wizard");
								DecryptConfigWizard decryptWizard = new DecryptConfigWizard(frame, DeleteFilePanel.DeleteFiles.NEVER);
								frame.setMinimumSize(new Dimension(450, 350));
								frame.setPreferredSize(new Dimension(450, 350));
								frame.pack();
								GuiUtils.fixMinimumFrameSize(frame, frame.getPreferredSize());
								frame.getToolkit().setDynamicLayout(true);
								frame.setLocationByPlatform(true);
								frame.setVisible(true);
								frame.setAlwaysOnTop(true);
								frame.toFront();
								frame.requestFocus();
								frame.setAlwaysOnTop(false);
								// Wizard outcomes are checked in order: cancelled, card key pair,
								// password, file key pair, and the first match wins. For the card
								// key pair the provider name comes from the wizard; for the file
								// key pair it is JsafeJCE when CryptoJ is loaded, otherwise
								// SunJCE.
								if (!decryptWizard.getDecryptSettings()) {
									LOG.info("Decryption wizard cancelled.");
								} else if (decryptWizard.getCacKeyPair() != null) {
									keyPair = decryptWizard.getCacKeyPair();
									transformer.setPkiProvider(decryptWizard.getProvider().getProvider().getName());
								} else if (decryptWizard.getPassword() != null) {
									password = decryptWizard.getPassword();
								} else if (decryptWizard.getFileKeyPair() != null) {
									keyPair = decryptWizard.getFileKeyPair();
									transformer.setPkiProvider(CryptoJManager.isLoaded ? "JsafeJCE" : "SunJCE");
								}

								frame.dispose();
							}
							else if (actionProperties.containsKey("password"))
							{
								// A stored password is used only when the wizard branch did not
								// run.
								password = (char[]) actionProperties.get("password");
							}

							try {
								transformer.setBeginFiles(new EWFile[] { new EWFile(decryptFile) });
								transformer.setDestinationFile(destFile);
								// A one-element passphrase array is passed even when password is
								// still null.
								transformer.setPassphrases(new char[][] { password });
								transformer.setDecryptKeyPair(keyPair);
								transformer.decryptFilesToFiles();
								// Unlike encryption, success replies with fixed text instead of
								// the output path.
								output = transformer.isFailed() ? "Decryption unsuccessful" : "Successfully decrypted file.";
							} catch (Exception e) {
								output = "Decryption unsuccessful";
								LOG.warning("Unable to decrypt file: " + e.getMessage());
							}

							state = State.WAITING;
							decryptState = DecryptState.WAITING;
							actionProperties.clear();
						} else {
							output = "Unexpected decrypt input from client: " + input;
						}
						break;
					case PASSWORD:
						if (input.equals("*DONE*")) {
							decryptState = DecryptState.WAITING;
							output = "Exiting Decryption Password State.";
						} else if (input.length() > 0) {
							actionProperties.put("password", input.toCharArray());
							output = "Password accepted.";
						} else {
							output = "Password must be greater than 0 length.";
						}
						break;
					case KEY:
						if (input.equals("*DONE*")) {
							decryptState = DecryptState.WAITING;
							output = "Exiting Decryption Key State.";
						} else {
							FileInputStream certFile = null;
							try {
								certFile = new FileInputStream(new File(input));
								java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
								X509Certificate cert = (X509Certificate) cf.generateCertificate(certFile);
								// Only the certificate's public key is kept, under "key",
								// replacing any earlier one.
								actionProperties.put("key", cert.getPublicKey());
								output = "Certificate accepted.";
							} catch (Exception e) {
								output = "Error loading certificate at " + input;
							} finally {
								try {
									certFile.close();
								} catch (Exception e) {}
							}
						}
						break;
					case FILE:
						if (input.equals("*DONE*")) {
							decryptState = DecryptState.WAITING;
							output = "Exiting Decryption File State.";
						} else  {
							File file = new File(input);
							if ((file != null) && (file.exists())) {
								actionProperties.put("file", file);
								output = "File accepted.";
							} else {
								output = "File not found at path: " + input;
							}
						}
						break;
					case DESTINATION:
						if (input.equals("*DONE*")) {
							decryptState = DecryptState.WAITING;
							output = "Exiting Decryption Destination State.";
						} else {
							File file = new File(input);
							if ((file != null)) {
								actionProperties.put("destination", file);
								output = "Destination accepted.";
							} else {
								output = "File not found at path: " + input;
							}
						}
						break;
					case DATA:
						if (input.equals("*DONE*")) {
							decryptState = DecryptState.WAITING;
							output = "Exiting Decryption Data State.";
							
						} else {
							output = "Not currently supported in socket mode.";
						}
						
						break;
					default:
						output = "Input not supported for Decrypt Mode: " + input;
				}
				break;
			case ARCHIVE:
				switch (archiveState) {
					case WAITING:
						// Archive sub-state changes set no reply, so run writes nothing back for
						// these marker lines.
						if (input.equals("*PASSWORD*")) {
							archiveState = ArchiveState.PASSWORD;
						} else if (input.equals("*KEYS*")) {
							archiveState = ArchiveState.KEYS;
						} else if (input.equals("*METADATA*")) {
							archiveState = ArchiveState.METADATA;
						} else if (input.equals("*DESTINATION*")) {
							archiveState = ArchiveState.DESTINATION;
						} else if (input.equals("*FILES*")) {
							archiveState = ArchiveState.FILES;
						} else if (input.equals("*EXECUTE*")) {
							transformer = createTransformer();
							// Null when no *DESTINATION* line was sent; then either isFailed
							// reports failure or getAbsolutePath throws inside the try, and both
							// paths reply "Archive was unsuccessful."
							File destFile = (File) actionProperties.get("destination");
							try {
								// Escrow keys are always included here, and unlike encryption, an
								// error while fetching them aborts the whole archive through the
								// catch.
								List<PublicKey> pubKeys = new ArrayList<PublicKey>(Arrays.asList(EscrowKeyManager.getManager().getPublicKeys()));
								// getOrDefault supplies empty lists, so missing keys, passwords or
								// files need no separate checks before building the arrays.
								for (X509Certificate cert : (List<X509Certificate>) actionProperties.getOrDefault("keys", new ArrayList<X509Certificate>()))
									pubKeys.add(cert.getPublicKey());
								List<char[]> passwords = new ArrayList<char[]>();
								for (String password : (List<String>) actionProperties.getOrDefault("passwords", new ArrayList<String>()))
									passwords.add(password.toCharArray());
								// The collected File objects are converted to EWFile entries by
								// CommandLineMode.addFiles.
								List<EWFile> files = CommandLineMode.addFiles((List<File>) actionProperties.getOrDefault("files", new ArrayList<File>()));
								transformer.setBeginFiles(files.toArray(new EWFile[0]));
								transformer.setDestinationFile(destFile);
								transformer.setPassphrases(passwords.toArray(new char[0][]));
								transformer.setEncryptKeys(pubKeys.toArray(new PublicKey[0]));
								transformer.archiveFiles();
								output = transformer.isFailed() ? "Archive was unsuccessful." : destFile.getAbsolutePath();
							} catch (Exception e) {
								output = "Archive was unsuccessful.";
								LOG.warning("Archive error: " + e.getMessage());
							}
							state = State.WAITING;
							archiveState = ArchiveState.WAITING;
							actionProperties.clear();
						} else {
							output = "Unexpected archive input from client: " + input;
						}
						break;
					case PASSWORD:
						if (input.equals("*DONE*")) {
							archiveState = ArchiveState.WAITING;
						} else {
							// The archive keeps every password line in a list instead of a single
							// value; the list is created on the first data line even when that
							// line is empty.
							ArrayList<String> passwords = null;
							if (actionProperties.containsKey("passwords"))
								passwords = (ArrayList<String>)actionProperties.get("passwords");
							else {
								passwords = new ArrayList<String>();
								actionProperties.put("passwords", passwords);
							}
							if (input.length() > 0) {
								passwords.add(input);
								output = "Password accepted.";
							} else {
								output = "Password must be greater than 0 length.";
							}
						}
						break;
					case KEYS:
						if (input.equals("*DONE*")) {
							archiveState = ArchiveState.WAITING;
						} else  {
							FileInputStream certFile = null;
							try {
								certFile = new FileInputStream(new File(input));
								java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
								X509Certificate cert = (X509Certificate) cf.generateCertificate(certFile);
								ArrayList<X509Certificate> keys = null;
								if (actionProperties.containsKey("keys"))
									keys = (ArrayList<X509Certificate>) actionProperties.get("keys");
								else {
									keys = new ArrayList<X509Certificate>();
									actionProperties.put("keys", keys);
								}
								// A loaded certificate sets no reply; only a failure answers the
								// client.
								keys.add(cert);
							} catch (Exception e) {
								output = "Error loading certificate at " + input;
							} finally {
								try {
									certFile.close();
								} catch (Exception e) {}
							}
						}
						break;
					case METADATA:
						if (input.equals("*DONE*")) {
							archiveState = ArchiveState.WAITING;
						} else {
							output = "Not currently supported in socket mode.";
						}
						break;
					case DESTINATION:
						
						if (input.equals("*DONE*")) {
							archiveState = ArchiveState.WAITING;
						} else if (input.length() > 0){
							// The archive destination need not exist; an empty line is refused
							// with a message, and a later line replaces the earlier value.
							File file = new File(input);
							if (file != null) {
								actionProperties.put("destination", file);
							}
						} else {
							output = "Must enter a valid destination for the archive.";
						}
						
						break;
					case FILES:
						if (input.equals("*DONE*")) {
							archiveState = ArchiveState.WAITING;
						} else  {
							File file = new File(input);
							// Each existing path is appended, so repeating a path adds it twice;
							// missing paths are reported and skipped.
							if ((file != null) && (file.exists())) {
								ArrayList<File> files = null;
								if (actionProperties.containsKey("files"))
									files = (ArrayList<File>) actionProperties.get("files");
								else {
									files = new ArrayList<File>();
									actionProperties.put("files", files);
								}
								files.add(file);
							} else {
								output = "File not found at path: " + input;
							}
						}
						break;
					default:
						output = "Input not supported for Archive Mode: " + input;
				}
				break;
			case EXPAND:
				switch (expandState) {
					case WAITING:
						if (input.equals("*PASSWORD*")) {
							expandState = ExpandState.PASSWORD;
						} else if (input.equals("*KEY*")) {
							expandState = ExpandState.KEY;
						} else if (input.equals("*DESTINATION*")) {
							expandState = ExpandState.DESTINATION;
						} else if (input.equals("*FILES*")) {
							expandState = ExpandState.FILES;
						} else if (input.equals("*DATA*")) {
							expandState = ExpandState.DATA;
						} else if (input.equals("*EXECUTE*")) {
							// This branch has no try/catch: a runtime exception from the
							// transformer is not caught by run, which catches only IOException, so
							// it leaves run through its finally block and closes the connection.
							transformer = createTransformer();
							List<EWFile> files = new ArrayList<EWFile>();
							for (File file : (List<File>) actionProperties.getOrDefault("files", new ArrayList<File>()))
								files.add(new EWFile(file));
							transformer.setBeginFiles(files.toArray(new EWFile[0]));
							transformer.setDestinationFile((File) actionProperties.get("destination"));
							// When no password was sent, a one-element array holding null is
							// passed.
							transformer.setPassphrases(new char[][] { (char[]) actionProperties.get("password") });
							transformer.expandArchiveFileToDir();
							output = transformer.isFailed() ? "Expansion was unsuccessful." : "Successfully expanded archive.";
							state = State.WAITING;
							expandState = ExpandState.WAITING;
							actionProperties.clear();
						} else {
							output = "Unexpected archive input from client: " + input;
						}
						break;
					case PASSWORD:
						if (input.equals("*DONE*")) {
							expandState = ExpandState.WAITING;
						} else {
							if (input.length() > 0){
								// Like encryption, a single password: each new line overwrites the
								// previous one.
								actionProperties.put("password", input.toCharArray());
								output = "Password accepted.";
							} else {
								output = "Password must be greater than 0 length.";
							}
						}
						break;
					case KEY:
						if (input.equals("*DONE*")) {
							expandState = ExpandState.WAITING;
						} else  {
							FileInputStream certFile = null;
							try {
								certFile = new FileInputStream(new File(input));
								java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
								X509Certificate cert = (X509Certificate) cf.generateCertificate(certFile);
								// Stores the whole certificate rather than only its public key as
								// decryption does; a failed load sets an error reply and leaves
								// any earlier value in place.
								actionProperties.put("key", cert);
							} catch (Exception e) {
								output = "Error loading certificate at " + input;
							} finally {
								try {
									certFile.close();
								} catch (Exception e) {}
							}
						}
						break;
					case DESTINATION:
						if (input.equals("*DONE*")) {
							expandState = ExpandState.WAITING;
						} else if (input.length() > 0){
							File file = new File(input);
							// Accepted only when the path is not an existing regular file, so a
							// missing path or a directory is stored; a regular file is ignored
							// silently with no reply.
							if ((file != null) && (!file.isFile())){
								actionProperties.put("destination", file);
							}
						} else {
							output = "Must enter a valid destination for expansion.";
						}
						break;
					case FILES:
						if (input.equals("*DONE*")) {
							expandState = ExpandState.WAITING;
						} else  {
							File file = new File(input);
							if ((file != null) && (file.exists())) {
								ArrayList<File> files = null;
								if (actionProperties.containsKey("files"))
									files = (ArrayList<File>) actionProperties.get("files");
								else {
									files = new ArrayList<File>();
									actionProperties.put("files", files);
								}
								files.add(file);
							} else {
								output = "File not found at path: " + input;
							}
						}
						break;
					case DATA:
						if (input.equals("*DONE*")) {
							expandState = ExpandState.WAITING;
						} else {
							output = "Not currently supported in socket mode.";
						}
						break;
					default:
						output = "Input not supported for Expand Mode: " + input;
				}
				break;
			default:
				output = "Input not supported in socket mode: " + input;
		}

		// A null reply is logged as well, even though run sends nothing to the client for it.
		LOG.info(output);
		return output;
	}

	/**
	 * Builds a transformer whose listeners print progress to standard output, not to the socket.
	 * The local ProcessPercent class is a mutable holder, so the anonymous listeners can share and
	 * update the last printed percentage.
	 */
	private WzdTransformer createTransformer() {
		WzdTransformer transformer = new WzdTransformer(null, null, null);
		final class ProcessPercent {
			public int percent = 0;
		}
		final ProcessPercent lastPercentPrinted = new ProcessPercent();
		transformer.addPropertyChangeListener(
				"file_processing",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						System.out.println("Processing " + evt.getNewValue());
						// Reset at the start of each file so that file's progress prints again
						// from 10.
						lastPercentPrinted.percent = 0;
					}

				});

		transformer.addPropertyChangeListener(
				"file_transformed",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						System.out.println("file complete");
					}

				});

		transformer.addPropertyChangeListener(
				"file_erasing", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						System.out.println("erasing");
					}
				});

		transformer.addPropertyChangeListener(
				"file_failed", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						System.out.println("error");
					}
				});

		transformer.addPropertyChangeListener(
				"file_skipped", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						System.out.println("skipped");
					}
				});

		transformer.addPropertyChangeListener(
				"percent_complete",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// The new value is scaled by 100 and truncated, and only multiples of 10
						// above the last printed value are printed: values 0.1, 0.15, 0.2 and
						// 0.199 give 10, 15, 20 and 19, so only 10 and 20 print, and 0 never
						// prints.
						int percent = (int) ((Double) evt.getNewValue() * 100);
						if (0 == percent % 10
								&& percent > lastPercentPrinted.percent) {
							lastPercentPrinted.percent = percent;
							System.out.println(percent);
						}
					}
				});
		// JsafeJCE is set only when CryptoJ is loaded; otherwise the transformer keeps its own
		// default provider.
		if (CryptoJManager.isLoaded) {
			transformer.setPkiProvider("JsafeJCE");
		}
		return transformer;
	}

	/**
	 * Returns the flag set by *END_PROGRAM*, so a caller can decide when to stop the program.
	 */
	public Boolean getEndProgram () {
		return endProgram;
	}
}
