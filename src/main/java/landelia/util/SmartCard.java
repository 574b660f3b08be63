package landelia.util;

import landelia.bean.SmartCardAlias;
import landelia.bean.SmartCardConfig;
import landelia.io.jaxb.ObjectFactory;
import landelia.io.jaxb.SmartCardLibraries;
import landelia.io.jaxb.SmartCardLibrary;
import landelia.util.desktop.DesktopProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Provider-independent smart card API.
 * 
 */
public class SmartCard implements CallbackHandler {
	/**
	 * Lazily created by getSmartCard() under the class lock; stays null if the constructor throws,
	 * so a later call retries the whole setup.
	 */
	private static SmartCard sc = null;
	
	/*
	 * Handler to delegate callbacks to.
	 */
	private CallbackHandler handler = null;
	
	/*
	 * List of all installed smart card libraries
	 */
	private SmartCardLibraries smartCardLibs = new SmartCardLibraries();
	
	/*
	 * List of all installed providers.
	 */
	private ArrayList<Pkcs11EWProvider> providers = new ArrayList<Pkcs11EWProvider>();
	
	/**
	 * Resolved both under the application data path (user copy, preferred and written by
	 * saveConfig) and as a class loader resource (bundled default).
	 */
	public static final String CONFIG_PATH = "config/smartcard.cfg";
	
	private static final Logger LOG = Logger.getLogger("landelia.util.SmartCard");
	
	/**
	 * The configuration must be loaded before providers are installed, since selectConfigs()
	 * iterates the loaded library list.
	 */
	private SmartCard() throws GeneralSecurityException {
		// read in configuration file
		loadConfig();
		installProviders();
	}
	
	/**
	 * Synchronized so that two threads cannot each build an instance and register duplicate
	 * providers with Security.
	 */
	public static synchronized SmartCard getSmartCard()
	throws GeneralSecurityException {
		if (sc == null) {
			LOG.fine("Intializing smart card interface");
			sc = new SmartCard();
		}
		
		return sc;
	}
	
	/**
	 * Failures are only logged; if nothing was read, smartCardLibs stays an empty list and no
	 * providers are installed.
	 */
	private void loadConfig() {
		URL url = null;
		File file = null;
		try {
			JAXBContext context = JAXBContext.newInstance("landelia.io.jaxb");
			if(context == null) System.out.println("No Jaxb context.");
			Unmarshaller unmarshaller = context.createUnmarshaller();
			
			// First check the application data path, fall back to the distribution copy otherwise
			if(DesktopProvider.getInstance() == null) System.out.println("No Desktop Provider");
			if(DesktopProvider.getInstance()
					.getApplicationDataPath("EncryptionWizard") == null) System.out.println("No Application Data Path");
			file = new File(DesktopProvider.getInstance()
					.getApplicationDataPath("EncryptionWizard")+"/"+CONFIG_PATH);
			InputStream iStream = null;
			// A readable user copy wins; otherwise the bundled resource is used, and a missing
			// resource leaves url null so openStream() throws a NullPointerException.
			if(file.canRead()){
				LOG.fine("Reading from file");
				iStream = new FileInputStream(file);
			} else {
				url = SysUtils.getResource(CONFIG_PATH);
				LOG.fine("Reading from jar");
				iStream = url.openStream();
			}

			Object o;
			try {
				o = unmarshaller.unmarshal(iStream);              
			} finally {
				iStream.close();
			}
			JAXBElement element = (JAXBElement)o;             
			   // A nil root element leaves smartCardLibs empty, with the same effect as a failed
			   // read.
			   if (element.isNil())
			     ;                                               
			   else {
			     // this is a JAXB object
				   this.smartCardLibs = (SmartCardLibraries)element.getValue();
				   for(SmartCardLibrary scLib : this.smartCardLibs.getLibrary()){
					   LOG.fine("Loaded " + scLib.getName() + " library configuration data." );
					   LOG.finest("path: " + scLib.getPath());
					   LOG.finest("os: " + scLib.getOs());
				   }
			   } 
			
		} catch (FileNotFoundException e) {
			LOG.warning("Unable to read Smart Card configuration at: " + file);
		} catch (JAXBException e) {
			LOG.warning("Unable to parse Smart Card configuration.");
			e.printStackTrace();
		} catch (IOException e) {
			// Only reached from the resource branch or the unmarshaller, so url may be null here
			// if the failure came from the file branch.
			LOG.warning("Unable to open Smart Card configuration at: "
				+ url.getPath());
			e.printStackTrace();
		}
	}
	
	private void installProviders()
	throws GeneralSecurityException {
		ArrayList<SmartCardConfig> configs = selectConfigs();
		/*
		 * Load the providers from the selected drivers
		*/
		for(SmartCardConfig config: configs){
			Pkcs11EWProvider ewProv = null;
			
			try {
				// A non-negative slot pins a single provider; a negative slot means "probe slots 0
				// to 9" and keeps every slot that yields a provider.
				if (config.getSlot() >= 0) {
					// create a provider for just the designated slot
					ewProv  = new Pkcs11EWProvider(
		   					config.getName(),
							config.getLibraryPath(),
							config.getSlot());
					// Only providers that were actually created are registered and tracked, so
					// removeProviders() can rely on getProvider() being non-null.
					if(ewProv.getProvider() != null){
						Security.addProvider(ewProv.getProvider());
						providers.add(ewProv);
					} else {
						LOG.info("Unable to create a Provider for " + config.getName() + " config.");
					}
				} else {
					// create providers for up to 10 slots on the device
					for (int i = 0; i < 10; i++) {
						ewProv  = new Pkcs11EWProvider(
			   					config.getName(),
			   					config.getLibraryPath(),
			   					i);
						if(ewProv.getProvider() != null){
							Security.addProvider(ewProv.getProvider());
							providers.add(ewProv);
						}
					}
				}
			} catch (NoClassDefFoundError err) {
				// A missing PKCS#11 class will fail for every config alike, so the loop stops at
				// the first error; providers added before it stay installed.
				LOG.warning("Cannot create a PKCS#11 provider at all!  (If this is a 64-bit Windows system, try installing a 32-bit JRE and using that specifically.)  Error follows:  " + err.getMessage());
				
				return;
			}
		}
	}

	/**
	 * Removes every tracked provider from Security by name, then empties the list;
	 * installProviders() can then rebuild the list from scratch.
	 */
	private void removeProviders(){
		for(Pkcs11EWProvider ewProv : this.providers){
			Security.removeProvider(ewProv.getProvider().getName());
		}
		providers.removeAll(providers); // clear the list
	}
	
	private ArrayList<SmartCardConfig> selectConfigs(){
		LOG.fine("Searching smartcard libraries...");
		
		// The comparison ignores case, so a library whose os is "windows" matches an OS family of
		// "Windows".
		String curOS = DesktopProvider.getInstance().osFamily();
		ArrayList<SmartCardConfig> configs = new ArrayList<SmartCardConfig>();
		for(SmartCardLibrary slib : smartCardLibs.getLibrary()) {

			// first see if the library is OS-appropriate, then if the path exists
			if (slib.getOs().equalsIgnoreCase(curOS)) {
				LOG.fine("Trying " + slib.getName() + " library [" +
					slib.getPath() + "]");
				
				// FIXME - need to replace final test, for reading by the process,
				//         and change to a test for executable (but that's not
				//         supported by the base JRE!)
				if (new File(slib.getPath()).canRead()) {
					LOG.fine("Found " + slib.getName() + " library");
					configs.add(new SmartCardConfig(slib));
				}
			}
		}
		
		if (configs.size() == 0) {
			LOG.warning("No smartcard libraries could be loaded; either none are configured for this OS ('"
					+ curOS + "') or" +
					" no readers are plugged into the computer.");
		}
		
		return configs;
	}
	
	/**
	 * Writes to the application data copy, never to the bundled resource.
	 */
	public boolean saveConfig(){
		try {
			ObjectFactory factory = new ObjectFactory();
			JAXBContext context = JAXBContext.newInstance("landelia.io.jaxb");
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
			File file = new File(DesktopProvider.getInstance()
					.getApplicationDataPath("EncryptionWizard")+"/"+CONFIG_PATH);
			System.out.println(file);
			// mkdirs() result is ignored; if it fails, the FileOutputStream below throws
			// FileNotFoundException and false is returned.
			file.getParentFile().mkdirs(); // make sure directory exists
			try (FileOutputStream out = new FileOutputStream(file)) {
				marshaller.marshal(factory.createSmartCards(this.smartCardLibs), out);
			}
			return true;
		} catch (IOException e) {
			LOG.warning("Unable to open config file for write. " + e.getMessage());
		} catch (JAXBException e) {
			LOG.warning("Unable to generate JAXB XML document for writing to file. " + e.getMessage());
		} catch (SecurityException e) {
			System.out.println("Security Exception Found");
		}

		return false;
	}
	
	/**
	 * Queries the smart card interface to see if any smart card providers
	 * are installed.
	 * 
	 * @return	True if at least one provider is installed.
	 */
	public boolean isConfigAvailable() {
		return providers.size() > 0;
	}
	
	/**
	 * Sets the callback handler to be used for the smart card interface.
	 * Returns the previously set handler.
	 * 
	 * @param handler The callback handler to be invoked on this interface and
	 * all objects built from it.
	 */
	public CallbackHandler setCallbackHandler(CallbackHandler handler) {
		CallbackHandler prevHandler = this.handler;
		this.handler = handler;
		return prevHandler;
	}
	
	@Override
	public void handle(Callback[] cb) {
		// With no handler set, callbacks such as PIN prompts are dropped and the caller gets no
		// data back.
		if (handler == null) {
			LOG.severe("No handlers are available");
			return;
		}
		
		// I/O and unsupported-callback errors are logged and swallowed, so the caller cannot
		// distinguish them from success.
		try {
			handler.handle(cb);
		} catch (IOException e) {
			LOG.warning(e.toString());
		} catch (UnsupportedCallbackException e) {
			LOG.warning(e.toString());
		}
	}
	
	/**
	 * Determine whether the smart card service is available.
	 * The service is considered available if a Java Key Store can be
	 * retrieved from the builder of any provider.
	 * 
	 * @return	True if at least one builder from one provider
	 * 			can be retrieved.
	 */
	public boolean isAvailable() {
		// Stops at the first provider whose key store opens; fetching the store may trigger a
		// callback through handle().
		for(Pkcs11EWProvider ewProv : providers){
			try {
					ewProv.getBuilder().getKeyStore();
					return true;
			} catch (Exception e) {
				LOG.fine("Builder for provider " + ewProv.getProvider().getName() + " is unavailable: " + e.getMessage());
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param alias The alias to retrieve from the key store built 
	 * by builder.
	 * @param builder	Builder to source KeyStore from.
	 * @return The certificate, or null if the key store could not be read.
	 */
	public X509Certificate getCertificate(String alias, KeyStore.Builder builder) {
		X509Certificate c = null;
		
		try {
			KeyStore ks = builder.getKeyStore();
			// The cast throws ClassCastException if the alias holds a non-X.509 certificate; an
			// unknown alias gives null.
			c = (X509Certificate)ks.getCertificate(alias);
		} catch (KeyStoreException e) {
			LOG.warning("KeyStore error: " + e.getMessage());
		}
		
		
		return c;
	}
	
	/**
	 * Given a SmartCardAlias, return the private key on the smartcard
	 * associated with it.  The alias' provider is refreshed first.
	 * 
	 * @param alias The SmartCardAlias to build a key from.
	 * @return The private key handle, or null if it could not be obtained.
	 */
	public PrivateKey getPrivateKeyHandle(SmartCardAlias alias) throws GeneralSecurityException {
		PrivateKey k = null;
		
		// The provider is re-registered before the lookup so the key store reflects the card
		// currently inserted; a refresh failure propagates to the caller.
		refreshProvider( alias.getProvider() );
		try {
			KeyStore ks = alias.getProvider().getBuilder().getKeyStore();
			// A null password leaves authentication to the builder's callback handling.
			k = (PrivateKey)ks.getKey(alias.getAlias(), null);
		} catch (GeneralSecurityException e) {
			LOG.warning("Error getting private key handle: " + e.getMessage());
		}
		
		return k;
	}

	private void refreshProvider(Pkcs11EWProvider ewProv) throws GeneralSecurityException{
		Security.removeProvider(ewProv.getProvider().getName());
		ewProv.refresh();
		Security.addProvider(ewProv.getProvider());
	}
	
	/**
	 * Lists the certificate aliases for all smartcards on the system.
	 *  
	 * @return	List of SmartCardAlias objects representing all of the certificate
	 * 			aliases loaded for each card.
	 */
	public List<SmartCardAlias> listCertAliases() {
		ArrayList<SmartCardAlias> allCerts = new ArrayList<SmartCardAlias>();
		
		// A provider whose key store cannot be opened is skipped, so the list covers only the
		// readable cards.
		for(Pkcs11EWProvider ewProv : this.providers){
			try {
				KeyStore ks = ewProv.getBuilder().getKeyStore();
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					allCerts.add(new SmartCardAlias(aliases.nextElement(), ewProv));
				}
			} catch (KeyStoreException e) {
				LOG.fine("Unable to obtain aliases from a builder. " + e.getMessage());
			} 
		}
		
		return allCerts;
	}
	
	/**
	 * Rebuilds all providers so the new library takes effect at once; saveConfig() must be called
	 * separately to keep the change.
	 */
	public void addSmartCardLib(String name, String path, String os){
		ObjectFactory factory = new ObjectFactory();
		SmartCardLibrary scLib = factory.createSmartCardLibrary();
		scLib.setName(name);
		scLib.setPath(path);
		scLib.setOs(os);
		this.smartCardLibs.add(scLib);
		removeProviders();
		try {
			installProviders();
		} catch (GeneralSecurityException e) {
			LOG.warning("Error while installing PKCS#11 providers. " + e.getMessage());
		}
	}

	public void removeSmartCardLib(String name){
		SmartCardLibrary rmScLib = null;

		// find the old config by its name
		for (SmartCardLibrary scLib : this.smartCardLibs.getLibrary()) {
			// If several libraries share the name, the last match is the one removed.
			if (scLib.getName().equals(name)) {
				rmScLib = scLib;
				LOG.fine("Found config library " + name + " to remove from configuration.");
			}
		}
		
		if(rmScLib != null){
			// remove the providers that rely on the old config
			ArrayList<Pkcs11EWProvider> removeList = new ArrayList<Pkcs11EWProvider>();
			for(Pkcs11EWProvider ewProv: this.providers){
				System.out.println("Provider Library Path: " + ewProv.getLibraryPath());
				System.out.println("Library Path: " + rmScLib.getPath());
				// Providers are matched by library path, so other entries using the same path also
				// lose their providers.
				if(ewProv.getLibraryPath().equals(rmScLib.getPath())){
					removeList.add(ewProv);
					Security.removeProvider(ewProv.getProvider().getName());
					LOG.fine("Removing provider " + ewProv.getProvider().getName());
				}
			}
			this.providers.removeAll(removeList);

			// remove the configuration from the libraries list
			this.smartCardLibs.remove(rmScLib);
		}
	}	

	public SmartCardLibraries getSmartCardLibs() {
		return smartCardLibs;
	}

	/**
	 * Returns the live list; changes made by the caller bypass the Security registration.
	 */
	public ArrayList<Pkcs11EWProvider> getProviders(){
		return providers;
	}
	
}
