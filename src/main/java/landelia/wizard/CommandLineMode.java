/*
 * Runs one command-line operation chosen by flags: a file checksum, encryption, archiving,
 * decryption or archive expansion. start checks that at most one operation flag is given and
 * expands the operands into files, then either hashes them and exits or gathers passwords, keys,
 * metadata and options before building a WzdTransformer. accessPublicKey and accessPrivateKey load
 * keys from certificate and PKCS12 files, and addFiles walks directories recursively.
 * configureTransformer attaches console progress listeners, and printErrors reports the
 * transformer's errors and warnings. The static outputFlag, cleared by 'u', silences all console
 * output and also turns off every interactive prompt.
 */
package landelia.wizard;

import landelia.io.CmdLineTransformCallbackHandler;
import landelia.io.EWFile;
import landelia.io.WzdMeta;
import landelia.io.WzdTransformer;
import landelia.io.WzdTransformer.OverwriteOption;
import landelia.util.CryptoJManager;
import landelia.util.EscrowKeyManager;
import landelia.util.KeyStoreUtils;
import landelia.util.PasswordGenSettings;
import landelia.util.PasswordGenerator;
import landelia.util.PasswordReader;
import landelia.util.PreferenceManager;
import landelia.util.StringUtils;
import landelia.util.commandline.CommandLine;
import landelia.util.desktop.DesktopProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CommandLineMode
{

	/**
	 * Percent of the current file last shown as a dot. Shared between the "percent_complete"
	 * listener, which raises it in steps of ten, and the "file_processing" listener, which resets
	 * it to 0 for each new file.
	 */
	private static int lastPercentPrinted = 0;
	/**
	 * Set once at the start of start and read by every method here, so it only takes effect for
	 * calls made after start has checked the 'u' flag.
	 */
	private static boolean outputFlag = true;

	/**
	 * Handles the whole run in one pass, and most failures end the process with exit code 1.
	 * Options are read in a fixed order: hash, then password, key, prompt, metadata, transform
	 * flags, password-file settings and output file. The prompt step must follow the key step
	 * because a key option suppresses the prompt.
	 */
	public static void start( CommandLine cmdLine )
	{
		if( cmdLine.hasOption( 'u' ) )
		{
			outputFlag = false;
		}

		// Counts the mutually exclusive operation flags e, d, a, x and H. With none set, execution
		// still goes on until the operation switch near the end rejects it.
		int operationCount = 0;
		if( cmdLine.hasOption( 'e' ) )
		{
			++operationCount;
		}

		if( cmdLine.hasOption( 'd' ) )
		{
			++operationCount;
		}

		if( cmdLine.hasOption( 'a' ) )
		{
			++operationCount;
		}

		if( cmdLine.hasOption( 'x' ) )
		{
			++operationCount;
		}

		if( cmdLine.hasOption( 'H' ) )
		{
			++operationCount;
		}

		if( operationCount > 1 )
		{
			if( outputFlag )
			{
				System.out.println( "Multiple operations cannot be simultaneously specified" );
			}

			System.exit( 1 );
		}

		//Defaults
		PreferenceManager manager = PreferenceManager.getPreferences();

		// Operands are made absolute before expansion, so addFiles can take parent directories
		// even from relative paths such as "notes.txt".
		String[] readFileStrings = cmdLine.getOperands();
		List<File> readFiles = new LinkedList<>();
		for( String fileStr : readFileStrings )
		{
			File file = new File( fileStr ).getAbsoluteFile();
			readFiles.add( file );
		}

		List<EWFile> files = addFiles( readFiles );

		// Hash mode prints one hex digest per file and then exits with 0, even when some files
		// failed. No password, key or transform option is looked at in this mode.
		if( cmdLine.hasOption( 'H' ) )
		{
			String hashType = cmdLine.getOption( 'H' ).getArg();
			boolean useMD5 = false;
			boolean useSHA2 = false;
			if( hashType.equalsIgnoreCase( "MD5" ) )
			{
				useMD5 = true;
			}
			else if( hashType.equalsIgnoreCase( "SHA2" ) )
			{
				useSHA2 = true;
			}
			else
			{
				if( outputFlag )
				{
					System.out.println( "Hash type must be MD5 or SHA2." );
				}
				System.exit( 1 );
			}
			for( EWFile file : files )
			{

				File inFile = file.getFile();

				try
				{
					MessageDigest md = null;
					if( useMD5 )
					{
						md = MessageDigest.getInstance( "MD5" );
					}

					if( useSHA2 )
					{
						md = MessageDigest.getInstance( "SHA-256" );
					}

					// Reads in 1024-byte blocks and passes only the filled prefix to the digest.
					// For example, a 2500-byte file feeds blocks of 1024, 1024 and 452 bytes, and
					// the loop stops when read returns -1.
					BufferedInputStream p = new BufferedInputStream( new FileInputStream( inFile ) );
					byte[] toDigest = new byte[1024];
					int bytes_read = 0;
					do
					{
						bytes_read = p.read( toDigest );
						if( bytes_read > 0 )
						{
							md.update( Arrays.copyOf( toDigest, bytes_read ) );
						}
					}
					while( bytes_read != -1 );
					p.close();

					//now calculate checksum value
					byte[] digest = md.digest();
					if( outputFlag )
					{
						System.out.println( inFile.getName() + ": " + StringUtils.toHexString( digest ) );
					}
				}
				catch( NoSuchAlgorithmException nsae )
				{
					if( outputFlag )
					{
						System.out.println( "Unable to create a Message Digest for the files checksum." );
					}
				}
				catch( FileNotFoundException fnfe )
				{
					if( outputFlag )
					{
						System.out.println( "Unable to find " + inFile.getName() + " to create a Checksum." );
					}
				}
				catch( IOException e )
				{
					if( outputFlag )
					{
						System.out.println( "Unable to read bytes to create a Checksum." );
					}
				}
			}
			//finish process without trying any encryption etc
			System.exit( 0 );
		} //end of hashType options

		// passwords holds a single entry when set. The finally block at the end of start wipes
		// that entry, so every branch that sets it keeps one element.
		char[][] passwords = null;
		PublicKey pubKey = null;
		KeyPair privKey = null;
		WzdMeta meta = null;
		File passwordFile = null;

		boolean deleteOrig = true;
		boolean overWrite = false;
		OverwriteOption overWriteOption = OverwriteOption.NEVER;
		boolean compress = false;
		File wzdFile = null;
		PasswordGenSettings passwordGenSettings = null;

		//get the password(s)
		if( cmdLine.hasOption( 'p' ) )
		{
			String pw = cmdLine.getOption( 'p' ).getArg();
			if( pw != null && pw.length() > 0 )
			{
				passwords = new char[][]
				{
					pw.toCharArray()
				};
			}
		}

		//get the public key and/or private key
		if( cmdLine.hasOption( 'k' ) )
		{
			String arg = cmdLine.getOption( 'k' ).getArg();
			if( arg == null || arg.length() == 0 )
			{
				if( outputFlag )
				{
					System.out.println( "No Key file specified after the key option." );
				}
				System.exit( 1 );
			}

			// The key file's role follows the operation: a public X.509 certificate for encrypt or
			// archive, and a PKCS12 private key for decrypt or expand. With neither operation, the
			// key argument is ignored.
			if( cmdLine.hasOption( 'e' ) || cmdLine.hasOption( 'a' ) )
			{
				pubKey = accessPublicKey( arg );
			}
			else if( cmdLine.hasOption( 'd' ) || cmdLine.hasOption( 'x' ) )
			{
				privKey = accessPrivateKey( arg, cmdLine );
				// A single null entry marks private-key mode. The final cleanup then skips the
				// wipe because passwords[0] is null.
				passwords = new char[][]
				{
					null
				};
			}
		}

		//get the password
		if( outputFlag && !cmdLine.hasOption( 'p' ) && !cmdLine.hasOption( 'k' ) && !cmdLine.hasOption( 'g' ) )
		{
			try
			{
				char[] pw1 = null;
				if( cmdLine.hasOption( 'd' ) || cmdLine.hasOption( 'x' ) )
				{
					pw1 = PasswordReader.getPassword( System.in, "Enter password: " );
				}
				else
				{
					char[] pw2;
					// Encrypting and archiving ask twice and repeat until both entries match.
					// Decrypting and expanding ask once because a wrong password is caught when
					// the data is read.
					while( true )
					{
						pw1 = PasswordReader.getPassword( System.in, "Enter password: " );
						pw2 = PasswordReader.getPassword( System.in, "Verify password: " );

						if( Arrays.equals( pw1, pw2 ) )
						{
							break;
						}
						else
						{
							System.out.println( "Passwords don't match\n" );
						}
					}
					// Only the copy used for checking is cleared here. pw1 stays as the password
					// and is wiped at the end of start.
					Arrays.fill( pw2, '0' );
				}

				passwords = new char[][]
				{
					pw1
				};
			}
			catch( Exception e )
			{
				if( outputFlag )
				{
					System.out.println( "Could not read password!" );
				}
				System.exit( 1 );
			}
		}

		//get the metadata
		if( cmdLine.hasOption( 'm' ) )
		{
			File metaFile = new File( cmdLine.getOption( 'm' ).getArg() );
			// An unreadable metadata file only prints a notice, and the run goes on with meta left
			// null.
			if( metaFile.canRead() )
			{
				BufferedReader reader = null;
				try
				{
					String title = null;
					String authors = null;
					String subject = null;
					String keywords = null;
					String comments = null;

					reader = new BufferedReader( new FileReader( metaFile ) );
					try
					{
						String line = null;
						while( ( line = reader.readLine() ) != null )
						{
							// Only lines of the form key=value with exactly two parts count.
							// "title=a=b" splits into three parts and "title=" into one part,
							// because split drops trailing empty strings, so both are ignored.
							// Keys match without regard to case, and a later line replaces an
							// earlier value.
							String[] temp = line.split( "=" );
							if( temp != null && temp.length == 2 )
							{
								if( temp[0].equalsIgnoreCase( "title" ) )
								{
									title = temp[1];
								}
								else if( temp[0].equalsIgnoreCase( "author" ) )
								{
									authors = temp[1];
								}
								else if( temp[0].equalsIgnoreCase( "subject" ) )
								{
									subject = temp[1];
								}
								else if( temp[0].equalsIgnoreCase( "keywords" ) )
								{
									keywords = temp[1];
								}
								else if( temp[0].equalsIgnoreCase( "comments" ) )
								{
									comments = temp[1];
								}
							}
						}
					}
					catch( IOException ioe )
					{
						if( outputFlag )
						{
							System.out.println( "Could not read metadata file." );
						}
					}
					// Runs even after a read error, so the metadata holds whatever lines were read
					// before the failure.
					meta = new WzdMeta( title, authors, subject, keywords, comments );
				}
				catch( FileNotFoundException e )
				{
					if( outputFlag )
					{
						System.out.println( "Unable to access metadata file at " + metaFile );
						if( cmdLine.hasOption( 'v' ) )
						{
							System.out.println( e.getMessage() );
						}
					}
				}
				finally
				{
					if( reader != null )
					{
						try
						{
							reader.close();
						}
						catch( IOException ioe )
						{
							if( outputFlag )
							{
								System.out.println( "Error while closing metadata file." );
							}
						}
					}
				}
			}
			else
			{
				if( outputFlag )
				{
					System.out.println( "Could not find metadata file at: " + metaFile );
				}
			}
		}

		//transform options
		if( cmdLine.hasOption( 'l' ) )
		{
			deleteOrig = false;
		}

		if( cmdLine.hasOption( 'r' ) )
		{
			overWrite = true;
		}

		if( cmdLine.hasOption( 'o' ) )
		{
			overWriteOption = OverwriteOption.ALWAYS;
		}

		if( cmdLine.hasOption( 'c' ) )
		{
			compress = true;
		}

		//get password filename
		if( cmdLine.hasOption( 'g' ) )
		{
			String pwFileName = cmdLine.getOption( 'g' ).getArg();
			if( pwFileName == null || pwFileName.length() < 1 )
			{
				if( outputFlag )
				{
					System.out.println( "No password file path given. Encryption failed." );
				}
				System.exit( 1 );
			}

			passwordFile = new File( pwFileName );

			// An existing password file is only replaced when 'o' is also given, the same flag
			// that allows output files to be overwritten.
			if( passwordFile.exists() && !cmdLine.hasOption( 'o' ) )
			{
				if( outputFlag )
				{
					System.out.println( "Password file already exists." );
				}
				System.exit( 1 );
			}

			//password generation settings
			passwordGenSettings = new PasswordGenSettings();
			String appDataPath = DesktopProvider.getInstance().getApplicationDataPath( "EncryptionWizard" );
			File pwConfig = new File( appDataPath + File.separator + "config" + File.separator + "password.cfg" );
			// A password.cfg file under the application data directory takes precedence over the
			// built-in defaults below. Each setting is taken from the text after the first '=' on
			// a line whose start matches a key.
			if( pwConfig.exists() )
			{
				try
				{
					BufferedReader reader = new BufferedReader( new FileReader( pwConfig ) );
					String line = null;
					while( ( line = reader.readLine() ) != null )
					{
						if( line.startsWith( "EXCLUSION_LIST" ) )
						{
							ArrayList<Character> exclusions = new ArrayList<Character>();
							// When '=' is the last character, the exclusion list is set empty. For
							// example, "EXCLUSION_LIST=ab" excludes 'a' and 'b'.
							if( line.indexOf( '=' ) != ( line.length() - 1 ) )
							{
								String exclusionStr = line.substring( line.indexOf( '=' ) + 1 );
								for( int i = 0; i < exclusionStr.length(); i++ )
								{
									exclusions.add( exclusionStr.charAt( i ) );
								}
							}
							passwordGenSettings.setExclusionList( exclusions );
						}
						else if( line.startsWith( "START_WITH_SPECIAL" ) )
						{
							passwordGenSettings.setStartWithSpecial( Boolean.parseBoolean( line.substring( line.indexOf( '=' ) + 1 ) ) );
						}
						else if( line.startsWith( "NUM_CHARS" ) )
						{
							passwordGenSettings.setNumChars( Integer.parseInt( line.substring( line.indexOf( '=' ) + 1 ) ) );
						}
						else if( line.startsWith( "NUM_LOWER" ) )
						{
							passwordGenSettings.setMinLower( Integer.parseInt( line.substring( line.indexOf( '=' ) + 1 ) ) );
						}
						else if( line.startsWith( "NUM_UPPER" ) )
						{
							passwordGenSettings.setMinUpper( Integer.parseInt( line.substring( line.indexOf( '=' ) + 1 ) ) );
						}
						else if( line.startsWith( "NUM_SPECIAL" ) )
						{
							passwordGenSettings.setMinSpecial( Integer.parseInt( line.substring( line.indexOf( '=' ) + 1 ) ) );
						}
						else if( line.startsWith( "NUM_NUMERALS" ) )
						{
							passwordGenSettings.setMinNum( Integer.parseInt( line.substring( line.indexOf( '=' ) + 1 ) ) );
						}
					}
				}
				catch( FileNotFoundException e )
				{
					if( outputFlag )
					{
						System.out.println( "Error loading password configuration file." );
					}
					System.exit( 1 );
				}
				catch( IOException e )
				{
					if( outputFlag )
					{
						System.out.println( "Error loading password configuration file." );
					}
					System.exit( 1 );
				}
			}
			else
			{
				// With no config file, a fixed set of punctuation characters and the space are
				// excluded. Passwords are made to start with a special character, and the length
				// and per-class minimums come from the saved preferences.
				ArrayList<Character> exclusions = new ArrayList<Character>();

				char[] exclusionList = {'~', '!', '@', '#', '$', '^', '&', '*', '(', ')', ';', '\'', '"', ',', '<', '>', '?', '/', '\\', '{', '}', '|', ' '};
				for( char exclusionChar : exclusionList )
				{
					exclusions.add( exclusionChar );
				}

				passwordGenSettings.setExclusionList( exclusions );
				passwordGenSettings.setStartWithSpecial( true );
				passwordGenSettings.setNumChars( manager.getAsInteger( "minPassLength" ) );
				passwordGenSettings.setMinLower( manager.getAsInteger( "minLowerLetter" ) );
				passwordGenSettings.setMinUpper( manager.getAsInteger( "minCapLetter" ) );
				passwordGenSettings.setMinSpecial( manager.getAsInteger( "minSpecialChars" ) );
				passwordGenSettings.setMinNum( manager.getAsInteger( "minNumberChars" ) );
			}
		}

		//get the output file
		if( cmdLine.hasOption( 't' ) )
		{
			// Made absolute so the transformer and the archive password-file entry see a full
			// path. It stays null when 't' is absent.
			wzdFile = new File( cmdLine.getOption( 't' ).getArg() ).getAbsoluteFile();
		}

		try
		{
			//perform operation
			WzdTransformer transformer = null;

			if( cmdLine.hasOption( 'e' ) )
			{
				if( outputFlag )
				{
					System.out.println( "Encrypting " + files.size() + " file(s)" );
				}
				// Escrow public keys go first, and the key from 'k', if any, is added after them.
				// Each encrypted output is therefore made for every escrow key as well as the
				// user's key.
				ArrayList<PublicKey> pubKeys = new ArrayList<PublicKey>();
				PublicKey[] escrowKeys = EscrowKeyManager.getManager().getPublicKeys();
				for( PublicKey pubKey2 : escrowKeys )
				{
					pubKeys.add( pubKey2 );
				}

				if( pubKeys.size() > 0 && outputFlag )
				{
					System.out.println( "Adding escrow keys to encrypt set" );
				}

				if( pubKey != null )
				{
					pubKeys.add( pubKey );
				}

				// With generated passwords, each file gets its own passphrase and its own
				// transformer. One "password<TAB>filename" line is written per file, and it is
				// written before that file is encrypted.
				if( cmdLine.hasOption( 'g' ) )
				{
					BufferedWriter writer = null;
					try
					{
						writer = new BufferedWriter( new FileWriter( passwordFile ) );
						for( EWFile file : files )
						{
							char[] password = PasswordGenerator.generatePassphrase( passwordGenSettings );

							writer.write( String.valueOf( password ) + "\t" + file.getFile().getName() + "\n" );

							transformer = new WzdTransformer( new EWFile[]
								{
									file
								}, wzdFile, meta, new char[][]
								{
									password
								}, pubKeys.toArray( new PublicKey[0] ), deleteOrig, overWrite, overWriteOption );
							transformer.setCompress( compress );

							configureTransformer( transformer, overWriteOption );

							transformer.encryptFilesToFiles();

							if( transformer.isFailed() )
							{
								if( outputFlag )
								{
									System.out.println( "Encryption Process unsuccessful for " + file );
								}
							}
							else if( outputFlag )
							{
								System.out.println( "Encryption successful on " + file );
							}

							printErrors( transformer );

						}
						// Setting writer to null after closing stops the catch block from closing
						// it a second time.
						writer.close();
						writer = null;
					}
					catch( Exception e )
					{
						if( outputFlag )
						{
							System.out.println( "Error creating encrypted and password file. " + e.getMessage() );
						}
						if( writer != null )
						{
							try
							{
								writer.close();
							}
							catch( Exception ex )
							{
							}
						}
					}
				}
				else
				{
					// Without generated passwords, all files share one transformer and the
					// password from 'p' or the prompt.
					transformer = new WzdTransformer( files.toArray( new EWFile[0] ), wzdFile, meta, passwords, pubKeys.toArray( new PublicKey[0] ), deleteOrig, overWrite, overWriteOption );
					transformer.setCompress( compress );

					configureTransformer( transformer, overWriteOption );

					transformer.encryptFilesToFiles();

					if( transformer.isFailed() )
					{
						if( outputFlag )
						{
							System.out.println( "Encryption Process unsuccessful." );
						}
					}
					else
					{
						if( outputFlag )
						{
							System.out.println( "Encryption successful." );
						}
					}

					//print errors
					printErrors( transformer );
				}
			}
			else if( cmdLine.hasOption( 'a' ) )
			{
				//create archive
				if( outputFlag )
				{
					System.out.println( "Archiving " + files.size() + " files" );
				}
				ArrayList<PublicKey> pubKeys = new ArrayList<PublicKey>();
				PublicKey[] escrowKeys = EscrowKeyManager.getManager().getPublicKeys();
				for( PublicKey pubKey2 : escrowKeys )
				{
					pubKeys.add( pubKey2 );
				}

				if( pubKey != null )
				{
					pubKeys.add( pubKey );
				}

				// An archive gets one generated passphrase, recorded against the archive file's
				// name. It is written out before the archive is built.
				if( cmdLine.hasOption( 'g' ) )
				{
					BufferedWriter writer = null;
					try
					{
						writer = new BufferedWriter( new FileWriter( passwordFile ) );
						char[] password = PasswordGenerator.generatePassphrase( passwordGenSettings );

						passwords = new char[][]
						{
							password
						};

						writer.write( String.valueOf( password ) + "\t" + wzdFile.getName() + "\n" );

						writer.close();
						writer = null;

					}
					catch( Exception e )
					{
						if( outputFlag )
						{
							System.out.println( "Error creating password file. " + e.getMessage() );
						}
						if( writer != null )
						{
							try
							{
								writer.close();
							}
							catch( Exception ex )
							{
							}
						}
						// No archive is made when its generated password could not be recorded.
						System.exit( 1 );
					}
				}
				// The archive constructor takes the compression flag directly and has no delete or
				// overwrite flags, so 'l' and 'r' have no effect on archiving.
				transformer = new WzdTransformer( files.toArray( new EWFile[0] ), wzdFile, meta, passwords, pubKeys.toArray( new PublicKey[0] ), compress, overWriteOption );

				configureTransformer( transformer, overWriteOption );

				transformer.archiveFiles();

				if( transformer.isFailed() )
				{
					if( outputFlag )
					{
						System.out.println( "Archive Process unsuccessful." );
					}
				}
				else
				{
					if( outputFlag )
					{
						System.out.println( "Archive created successfully." );
					}
				}

				printErrors( transformer );
			}
			else if( cmdLine.hasOption( 'd' ) )
			{
				if( outputFlag )
				{
					System.out.println( "Decrypting " + files.size() + " files" );
				}
				// Decrypt and expand use the same constructor. In private-key mode passwords holds
				// one null entry, and privKey is null unless 'k' was given.
				transformer = new WzdTransformer( files.toArray( new EWFile[0] ), wzdFile, passwords, privKey, deleteOrig, overWrite, overWriteOption );

				configureTransformer( transformer, overWriteOption );

				transformer.decryptFilesToFiles();

				if( transformer.isFailed() )
				{
					if( outputFlag )
					{
						System.out.println( "Decryption Process unsuccessful." );
					}
				}
				printErrors( transformer );
			}
			else if( cmdLine.hasOption( 'x' ) )
			{
				// Expansion takes exactly one archive, and any extra operand stops the run before
				// a transformer is built.
				if( files.size() > 1 )
				{
					if( outputFlag )
					{
						System.out.println( "More than one archive specified for expansion!" );
					}
					System.exit( 1 );
				}
				transformer = new WzdTransformer( files.toArray( new EWFile[0] ), wzdFile, passwords, privKey, deleteOrig, overWrite, overWriteOption );

				configureTransformer( transformer, overWriteOption );

				transformer.expandArchiveFileToDir();

				if( transformer.isFailed() )
				{
					if( outputFlag )
					{
						System.out.println( "Expanding the Archive file was unsuccessful." );
					}
				}

				printErrors( transformer );
			}
			else
			{
				if( outputFlag )
				{
					System.out.println( "Error: must specify an operation {encrypt, decrypt, archive, expand}" );
				}
				System.exit( 1 );
			}
		}
		catch( Exception e )
		{
			if( outputFlag )
			{
				System.out.println( "Error during transform." + e );
			}
		}
		finally
		{
			// Clears the password characters in place whatever the outcome. It is skipped when
			// passwords is null or holds only the null private-key marker.
			if( passwords != null && passwords[0] != null )
			{
				Arrays.fill( passwords[0], '\0' );
			}
		}
	}

	/**
	 * Returns the public key of the X.509 certificate at certPath. An unreadable path ends the
	 * process, but a file that does not parse only prints a notice and returns null.
	 */
	private static PublicKey accessPublicKey( String certPath )
	{
		PublicKey accessKey = null;
		FileInputStream in = null;
		File file = new File( certPath );

		if( file.exists() && file.canRead() )
		{
			try
			{
				in = new FileInputStream( file );
				CertificateFactory certFactory = CertificateFactory.getInstance( "X.509" );
				X509Certificate cert = (X509Certificate)certFactory.generateCertificate( in );
				accessKey = cert.getPublicKey();
				if( outputFlag )
				{
					System.out.println( "Loaded certificate from " + file );
				}
			}
			catch( Exception io )
			{
				if( outputFlag )
				{
					System.out.println( "Could not read chosen file.  The file may not be an X509 certificate file or could be corrupted." );
				}
			}
			finally
			{
				try
				{
					in.close();
				}
				catch( Exception e )
				{
				}
			}
		}
		else
		{
			if( outputFlag )
			{
				System.out.println( "Could not access chosen file.  Make sure the"
					+ "file exists and has the correct permissions to read." );
			}
			System.exit( 1 );
		}

		return accessKey;
	}

	/**
	 * Loads a PKCS12 key store and returns the chosen entry's private key paired with its
	 * certificate's public key. Any failure ends the process with exit code 1, so a returned value
	 * is never null.
	 */
	private static KeyPair accessPrivateKey( String keyFilePath, CommandLine cmdLine )
	{
		KeyPair accessKey = null;
		KeyStore store = null;
		try
		{
			store = KeyStore.getInstance( "PKCS12" );
		}
		catch( KeyStoreException ex )
		{
			if( outputFlag )
			{
				System.out.println( "Unable to find algorithm to access private key from file." );
			}
			System.exit( 1 );
		}

		// The key store passphrase comes from 'P' or, when output is on, from a prompt. In quiet
		// mode without 'P' the process exits silently.
		char[] passphrase = null;
		if( cmdLine.hasOption( 'P' ) )
		{
			passphrase = cmdLine.getOption( 'P' ).getArg().toCharArray();
		}
		else if( outputFlag )
		{
			try
			{
				passphrase = PasswordReader.getPassword( System.in, "Enter password: " );
			}
			catch( IOException ex )
			{
				if( outputFlag )
				{
					System.out.println( "Error obtaining pin input." );
				}
				System.exit( 1 );
			}
		}
		else
		{
			System.exit( 1 );
		}

		FileInputStream fileIn = null;
		try
		{
			File certFile = new File( keyFilePath );
			if( certFile.exists() && certFile.canRead() )
			{
				fileIn = new FileInputStream( certFile );
				store.load( fileIn, passphrase );

				List<String> aliases = KeyStoreUtils.getAliases( store );
				String alias = null;

				// A choice is only offered when output is on and there are several entries.
				// Otherwise the first alias is used, and an empty store makes get(0) throw, which
				// the outer catch reports.
				if( outputFlag && aliases.size() > 1 )
				{
					System.out.println( "Which of the following certificates would you like to use?" );
					for( int i = 0; i < aliases.size(); i++ )
					{
						System.out.print( i + 1 );
						System.out.println( ") " + aliases.get( i ) );
					}

					// the choice is typed as a number followed by Enter
					BufferedReader choiceReader = new BufferedReader( new InputStreamReader( System.in ) );
					int choice = 0;
					// Input is read again until a number from 1 to the alias count is entered; an
					// end of input before that ends the program.
					while( choice < 1 || choice > aliases.size() )
					{
						System.out.println( "Choose a key (1 - " + aliases.size() + "): " );
						String input = choiceReader.readLine();
						if( input == null )
						{
							System.out.println( "No key was chosen." );
							System.exit( 1 );
						}
						try
						{
							choice = Integer.parseInt( input == null ? "" : input.trim() );
						}
						catch( NumberFormatException nfe )
						{
							choice = 0;
						}
					}

					// The menu counts from 1, so choice 1 maps to index 0.
					alias = aliases.get( choice - 1 );
				}
				else
				{
					alias = aliases.get( 0 );
				}

				try
				{
					Key key = store.getKey( alias, passphrase );
					if( key == null )
					{
						if( outputFlag )
						{
							System.out.println( "Unable to extract private key from file." );
						}
						System.exit( 1 );
					}
					else if( ( key instanceof PrivateKey ) == false )
					{
						if( outputFlag )
						{
							if( aliases.size() > 1 )
							{
								System.out.println( "Chosen key was not a private key." );
							}
							else
							{
								System.out.println( "No private key found in file." );
							}
						}
						System.exit( 1 );
					}
					else
					{
						// The public half comes from the certificate stored under the same alias,
						// not from the key entry itself.
						accessKey = new KeyPair( store.getCertificate( alias ).getPublicKey(), (PrivateKey)key );
					}
				}
				catch( UnrecoverableKeyException e )
				{
					if( outputFlag )
					{
						System.out.println( "The key could not be extracted, probably because the passphrase was incorrect." );
					}
					try
					{
						fileIn.close();
					}
					catch( IOException ioe )
					{
					}
					System.exit( 1 );
				}
				catch( KeyStoreException kse )
				{
					if( outputFlag )
					{
						System.out.println( "Unable to obtain selected certificate from keystore." );
					}
					try
					{
						fileIn.close();
					}
					catch( IOException ioe )
					{
					}
					System.exit( 1 );
				}
				catch( NoSuchAlgorithmException nsae )
				{
					if( outputFlag )
					{
						System.out.println( "The algorithm to extract the key could not be found." );
					}
					try
					{
						fileIn.close();
					}
					catch( IOException ioe )
					{
					}
					System.exit( 1 );
				}
			}
			else
			{
				if( outputFlag )
				{
					System.out.println( "Could not access chosen file.  Make sure the"
						+ "file exists and has the correct permissions to read." );
				}
				System.exit( 1 );
			}
		}
		catch( Exception e )
		{
			if( outputFlag )
			{
				System.out.println( "Unable to access private key from file." );
			}
			System.exit( 1 );
		}
		finally
		{
			if( fileIn != null )
			{
				try
				{
					fileIn.close();
				}
				catch( IOException ioe )
				{
					//ignore nothing you can do at this point if we have an error
				}
			}
		}
		return accessKey;
	}

	/**
	 * Installs the console callback handler and, when output is on, the progress listeners. It
	 * then picks the PKI provider, so it must run before the transformer's operation starts.
	 */
	private static void configureTransformer( WzdTransformer transformer, OverwriteOption overWriteOption )
	{
		transformer.setHandler( new CmdLineTransformCallbackHandler( overWriteOption ) );
		if( outputFlag )
		{
			transformer.addPropertyChangeListener( "file_processing", new PropertyChangeListener()
			{

				public void propertyChange( PropertyChangeEvent evt )
				{
					System.out.printf( "Processing %s\n", evt.getNewValue() );
					lastPercentPrinted = 0;
				}
			} );

			transformer.addPropertyChangeListener( "file_transformed", new PropertyChangeListener()
			{

				public void propertyChange( PropertyChangeEvent evt )
				{
					System.out.print( "\n" );
				}
			} );

			transformer.addPropertyChangeListener( "file_erasing", new PropertyChangeListener()
			{

				public void propertyChange( PropertyChangeEvent evt )
				{
					System.out.printf( "erasing\n" );
				}
			} );

			transformer.addPropertyChangeListener( "file_failed", new PropertyChangeListener()
			{

				public void propertyChange( PropertyChangeEvent evt )
				{
					System.out.printf( "error\n" );
				}
			} );

			transformer.addPropertyChangeListener( "file_skipped", new PropertyChangeListener()
			{

				public void propertyChange( PropertyChangeEvent evt )
				{
					System.out.printf( "skipped\n" );
				}
			} );

			transformer.addPropertyChangeListener( "percent_complete", new PropertyChangeListener()
			{

				public void propertyChange( PropertyChangeEvent evt )
				{
					// Shows one dot for each new multiple of ten percent. For example, 0.237 gives
					// 23 and prints nothing, while 0.30 gives 30, which is above a stored 20, so
					// it prints a dot and stores 30.
					int percentPrinted = (int)( ( (Double)evt.getNewValue() ) * 100 );
					if( 0 == ( percentPrinted % 10 ) && percentPrinted > lastPercentPrinted )
					{
						System.out.print( "." );
						lastPercentPrinted = percentPrinted;
					}
				}
			} );

		}
		// The named provider is used only when the CryptoJ library reported itself loaded; key
		// files are read with the Sun provider otherwise.
		if( CryptoJManager.isLoaded == true )
		{
			transformer.setPkiProvider( "JsafeJCE" );
		}
		else
		{
			transformer.setPkiProvider( "SunJCE" );
		}
	}

	/**
	 * Pairs each file with a base directory: the parent of the operand, or the operand itself when
	 * it is a root with no parent. For example, operand /home/u/docs gives base /home/u for every
	 * file found under docs.
	 */
	public static List<EWFile> addFiles( List<File> list )
	{
		List<EWFile> files = new ArrayList<EWFile>();
		for( File file : list )
		{
			File dir = null;
			if( file.isDirectory() )
			{
				if( file.getParent() != null )
				{
					dir = file.getParentFile();
				}
				else
				{
					dir = file;
				}
			}
			else
			{
				dir = file.getParentFile();
			}
			addFile( file, dir, files );
		}
		return files;
	}

	/**
	 * Recurses into directories and passes the same base directory down, so only regular files,
	 * never directories, end up in the list.
	 */
	private static void addFile( File file, File dir, List<EWFile> files )
	{
		if( file.isDirectory() )
		{
			// listFiles returns null for an unreadable directory, which then adds nothing.
			File[] contents = file.listFiles();
			for( File file2: contents != null ? contents : new File[0] )
			{
				addFile( file2, dir, files );
			}
		}
		else
		{
			files.add( new EWFile( file, dir ) );
		}
	}

	/**
	 * Prints errors first and then warnings, each under its own heading, and only when output is
	 * on. A null transformer or null lists are skipped.
	 */
	private static void printErrors( WzdTransformer transformer )
	{
		if( transformer != null )
		{
			if( transformer.getErrors() != null && transformer.getErrors().size() > 0 )
			{
				if( outputFlag )
				{
					System.out.println( "Errors:" );
					for( String errStr: transformer.getErrors() )
					{
						System.out.println( errStr );
					}
				}
			}

			if( transformer.getWarnings() != null && transformer.getWarnings().size() > 0 )
			{
				if( outputFlag )
				{
					System.out.println( "Warnings:" );
					for( String warnStr: transformer.getWarnings() )
					{
						System.out.println( warnStr );
					}
				}
			}
		}
	}

}
