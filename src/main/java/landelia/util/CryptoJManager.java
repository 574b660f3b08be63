package landelia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 *  Class to manage the installation of the Crypto-J cryptographic
 *  library from RSA.
 *
 */
public class CryptoJManager
{
	/**
	 * Both the copy and cleanCryptoJ match files by this prefix. Changing it leaves files from
	 * earlier runs unmatched.
	 */
	public static final String TMP_PREFIX = "ewzd";
	public static boolean isLoaded = false;
		
	public static final Logger LOG = 
		Logger.getLogger("landelia.util.CryptoJManager");
		
		
	/**
	 * Loads the Crypto-J library. This method is not thread-safe (how do you
	 * load a provider in more than one thread at the same time?), but there
	 * really shouldn't be a reason to call this more than once.
	 * 
	 * @return true if loaded correctly, false otherwise
	 */
	public static boolean loadCryptoJ()
	{
		try
		{
			// This runs first, so leftovers from earlier runs are removed before a new copy is
			// made.
			cleanCryptoJ();

			URL jcrURL =
				SysUtils.getResource("lib/jsafeJCEFIPS.jar");
			
			if (null == jcrURL)
			{
				LOG.info("Crypto-J library unavailable");
				isLoaded = false;
				return false;
			}

			// The lock file name is the temp path plus ".lck". cleanCryptoJ relies on that
			// pairing, e.g. "ewzd123.tmp" with "ewzd123.tmp.lck".
			File jcrTmp = File.createTempFile(TMP_PREFIX,".tmp");
			File jcrTmpLock = new File(jcrTmp.getPath() + ".lck"); 

			// Create a lock on the tmp file, so that if our program
			// crashes it can later be deleted
			jcrTmpLock.createNewFile();

			FileUtils.lockFile(jcrTmpLock);

			// Clean up after ourselves when the program exits
			jcrTmpLock.deleteOnExit();
			// deleteOnExit removes files in reverse order of registration. The .tmp file therefore
			// goes before its .lck.
			jcrTmp.deleteOnExit();

			FileOutputStream jcrFos = new FileOutputStream(jcrTmp);
			
			try
			{
				InputStream jcrIS = jcrURL.openStream();

				try
				{
					byte[] buffer = new byte[8192];
					
					for (int count = jcrIS.read(buffer); count != -1; 
						 count = jcrIS.read(buffer))
					{
						jcrFos.write(buffer,0,count);
					}
				}
				
				finally
				{
					jcrIS.close();
				}
			}

			finally
			{
				jcrFos.close();
			}

			// The provider is loaded from the local copy through its own class loader, not from
			// the application class path.
			URL tmpJarURL = jcrTmp.toURI().toURL();

			// Load the provider class from the copied jar via its own class loader
			URLClassLoader loader = URLClassLoader.newInstance(new URL[]{tmpJarURL});

		    Class<Provider> prvCls =
		    	(Class<Provider>)loader.loadClass("com.rsa.jsafe.provider.JsafeJCE");
		    
		    Provider prov = prvCls.newInstance();
			// After this the provider is registered with the lowest preference among installed
			// providers.
			Security.addProvider(prov);
			
			LOG.info("Crypto-J provider loaded as \"" + prov.getName() + "\"");
			isLoaded = true;
			
			return true;
		}

		catch (IOException e)
		{
			// Only I/O failures end here. Class loading and instantiation errors fall through to
			// the generic handler and the shared return below.
			LOG.info("Error copying CrytoJ library to temporary file");
			isLoaded = false;
			return false;
		}

		// Anything else we will treat as a generic error
		catch (Exception e)
		{
			LOG.warning("Error loading Crypto-J module: " + e.toString());
		}
		
		LOG.info("Crypto-J provider not found");
		isLoaded = false;
		return false;
	}
	

	/**
	 * Clean up temporary files left by the Crypto-J provider
	 */
	private static void cleanCryptoJ()
	{
		LOG.finer("CryptoJ leaning up temporary files...");

		String tmpPath = System.getProperty("java.io.tmpdir");
		File tmpDir = new File(tmpPath);
		
		// Nothing is cleaned when the temp directory is missing.
		if (!tmpDir.isDirectory())
			return;
	
		String[] tmpFiles = tmpDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				return name.startsWith(TMP_PREFIX) && name.endsWith(".tmp"); 
			}});
		
		List lockFiles = Arrays.asList(tmpDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name)
			{
				return name.startsWith(TMP_PREFIX) && name.endsWith(".lck"); 
			}}));
		
		// For each file, check to see if there is a .lck file that
		// corresponds to it. If there isn't, we can delete it. If there
		// is, try to delete it; if we are successful, delete the .tmp
		// file.
		for (String tmpName : tmpFiles)
		{
			// A .tmp file without a .lck file is deleted outright. When a .lck exists, the .tmp is
			// deleted only if the .lck itself could be deleted first.
			String lckName = tmpName + ".lck";
			if (!lockFiles.contains(lckName))
				new File(tmpDir,tmpName).delete();
			else if (new File(tmpDir,lckName).delete())
				new File(tmpDir,tmpName).delete();
		}
	}
}
