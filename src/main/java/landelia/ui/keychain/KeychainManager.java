/*
 * Keeps one shared registry of open keychains, each a KeychainTreeModel keyed by keychain name and
 * shown in its own KeychainMgrDialog. A keychain enters by being created empty, decrypted from a
 * saved file or imported from XML. Each path refuses a name already present, opens the dialog,
 * files it in ComponentManager under "Keychain-" plus the name, and then tells listeners the new
 * count. Later calls find dialogs by rebuilding that key, so the registry and the component store
 * are renamed together.
 */
package landelia.ui.keychain;

import landelia.io.EWFile;
import landelia.io.WzdInputStream;
import landelia.io.WzdTransformer;
import landelia.ui.ComponentManager;
import landelia.ui.wizards.DecryptConfigWizard;
import landelia.ui.wizards.DeleteFilePanel;
import landelia.util.CryptoJManager;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class KeychainManager {
	private static KeychainManager manager = null;
	/**
	 * Each key must match the suffix of its dialog's "Keychain-" component key, because
	 * validateKeychainDialogs, checkUnsavedKeychains and changeKeychainName find dialogs only by
	 * rebuilding that key.
	 */
	private HashMap<String, KeychainTreeModel> keychains = new HashMap<String, KeychainTreeModel>();
	/**
	 * Notified in the order added; nothing in this class removes a listener.
	 */
	private ArrayList<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
	public static final Logger LOG = Logger.getLogger("landelia.ui.keychain.KeychainManager");

	private KeychainManager() {}

	public static KeychainManager getKeychainManager() {
		if (manager == null) {
			manager = new KeychainManager();
		}
		return manager;
	}

	/**
	 * The root group and model are built before the name check, so on a duplicate they are
	 * discarded and only a message is shown. On success the size is captured before put, so
	 * opening a third keychain fires an event carrying 2 then 3.
	 */
	public void createKeychain(JFrame parent, String keychainName) {
		KeychainGroup group = new KeychainGroup(keychainName, true);
		KeychainTreeNode top = new KeychainTreeNode(group);
		KeychainTreeModel treeModel = new KeychainTreeModel(top);

		if (!keychains.containsKey(keychainName)) {
			Integer old = keychains.size();
			keychains.put(keychainName, treeModel);
			createKeychainDialog(parent, treeModel, null);
			fireNumPropertyChange(old, keychains.size());
		}
		else {
			JOptionPane.showMessageDialog(parent, "Unable to create Keychain. Name is already in use.");
		}
	}

	public void openKeychain(JFrame parent, File keychainFile) {
		KeychainTreeModel treeModel = null;
		DecryptConfigWizard decryptWizard = new DecryptConfigWizard(parent, DeleteFilePanel.DeleteFiles.NEVER);
		parent.toFront();
		try {
			if (!decryptWizard.getDecryptSettings()) {
				return;
			}
			KeyPair kp = null;   //Use the CAC key pair if selected, otherwise the file key pair
			if (decryptWizard.getCacKeyPair() != null) {
				kp = decryptWizard.getCacKeyPair();
			} else if (decryptWizard.getFileKeyPair() != null) {
				kp = decryptWizard.getFileKeyPair();
			}

			EWFile file = new EWFile(keychainFile, keychainFile.getParentFile());		
			// One file and one password go in as parallel one-element arrays; kp stays null when
			// the wizard returned neither key pair.
			WzdTransformer trans = new WzdTransformer(new EWFile[] { file }, new char[][] { decryptWizard.getPassword() }, kp);
			//If they've selected a CAC, use their PKI provider (instead of the default)
			if (decryptWizard.getCacKeyPair() != null) {
				trans.setPkiProvider(decryptWizard.getProvider().getProvider().getName());
			} else if (decryptWizard.getFileKeyPair() != null) {
				//If CryptoJ is loaded and they're not using CAC, use the CryptoJ PKI provider
				if (CryptoJManager.isLoaded) {
					trans.setPkiProvider("JsafeJCE");
				} else {
					trans.setPkiProvider("SunJCE");
				}
			}

			WzdInputStream wzdInput = trans.createInputStream();
			// Reading goes ahead only when a stream exists, the transformer has not failed and it
			// collected no errors; otherwise each collected error is added on its own line of the
			// message that is shown and logged.
			if (wzdInput != null && !trans.isFailed() && (trans.getErrors().size() <= 0)) {
				wzdInput.nextEntry();   //Move to the next entry
				try {
					// Failures here are shown and logged, leaving treeModel null for the check
					// below; the finally block closes the decrypting stream whether or not reading
					// worked.
					ObjectInputStream input = new ObjectInputStream(wzdInput);
					treeModel = (KeychainTreeModel)input.readObject();
					input.close();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(parent, "Unable to read object from file.", "Error", JOptionPane.ERROR_MESSAGE);
					LOG.severe("Error reading object from file. " + e.getMessage());
				} catch (ClassNotFoundException e) {
					JOptionPane.showMessageDialog(parent, "Unable to read object from file. File contains unknown data types.", "Error", JOptionPane.ERROR_MESSAGE);
					LOG.severe("Unable to recognize object read from file. " + e.getMessage());
				} finally {
					wzdInput.close();
				}

				//The error has already been reported
				if (treeModel == null)
					return;

				// The registry name comes from the deserialized model, not from the file name, so
				// two files holding same-named keychains cannot be open together.
				if (!keychains.containsKey(treeModel.toString())) {
					Integer old = keychains.size();
					keychains.put(treeModel.toString(), treeModel);
					createKeychainDialog(parent, treeModel, keychainFile);
					fireNumPropertyChange(old, keychains.size());
				}
				else
					JOptionPane.showMessageDialog(parent, "Unable to open Keychain. Name is already in use.");
			}
			else {
				StringBuffer msg = new StringBuffer("Unable to open the Keychain file for reading.");
				for (String s : trans.getErrors()) {
					msg.append("\n").append(s);
				}
				JOptionPane.showMessageDialog(parent, msg.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				LOG.warning(msg.toString());
			}
		} catch (HeadlessException e) {
			LOG.severe("Unable to find input/output device such as mouse, keyboard, or monitor.");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Unexpected end of file found.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Builds a model from an XML file through WizardXmlHandler and registers it under the model's
	 * own name with a null file, as a newly created keychain is.
	 */
	public void importKeychain(JFrame parent, File xmlFile) {
		WizardXmlHandler handler = null;
		KeychainTreeModel treeModel = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			//Don't resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A factory that lacks any of those features throws from setFeature, landing in the
			// SAXException or ParserConfigurationException handler below, so the import stops
			// before any parsing.
			SAXParser parser = factory.newSAXParser();
			handler = new WizardXmlHandler();
			parser.parse(xmlFile, handler);
			treeModel = handler.getTreeModel();
			if (!keychains.containsKey(treeModel.toString())) {
				Integer old = keychains.size();
				keychains.put(treeModel.toString(), treeModel);
				createKeychainDialog(parent, treeModel, null);
				fireNumPropertyChange(old, keychains.size());
			}
			else
				JOptionPane.showMessageDialog(parent, "Unable to import Keychain. Name is already in use.");
		} catch (SAXException e) {
			JOptionPane.showMessageDialog(parent, "Unable to import Keychain. Parsing error found.");
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Unable to import Keychain. Error accessing xml file.");
		} catch (ParserConfigurationException e) {
			JOptionPane.showMessageDialog(parent, "Unable to import Keychain. Error configuring parser.");
		}
	}

	/**
	 * Lookups elsewhere rebuild the "Keychain-" key from the registry name, so the model's
	 * toString must equal the name it was registered under.
	 */
	private void createKeychainDialog(JFrame parent, KeychainTreeModel treeModel, File keychainFile) {
		KeychainMgrDialog kmgr = new KeychainMgrDialog(parent, treeModel, keychainFile);
		kmgr.pack();
		kmgr.setVisible(true);
		ComponentManager.getManager().put("Keychain-" + treeModel.toString(), kmgr);
	}

	public int getNumOpenKeychains() {
		return keychains.size();
	}

	/**
	 * Returns the map's live key view, so it follows later opens and renames, and removing a name
	 * from it also removes that keychain's model.
	 */
	public Set<String> getKeychainNames() {
		return keychains.keySet();
	}

	public KeychainTreeModel getKeychainTreeModel(String keychainName) {
		return keychains.get(keychainName);
	}

	public void validateKeychainDialogs() {
		Iterator<String> it = keychains.keySet().iterator();
		while (it.hasNext()) {
			String keychainName = it.next();
			KeychainMgrDialog kmgr = (KeychainMgrDialog)ComponentManager.getManager().get("Keychain-" + keychainName);
				// a new tree UI measures the rows again, as a shown passphrase is wider than a masked one
				SwingUtilities.updateComponentTreeUI(kmgr);
		}
	}

	/**
	 * Only dialogs reporting dirty are prompted; answering No or closing the prompt leaves that
	 * keychain's changes unsaved and moves on to the next one.
	 */
	public void checkUnsavedKeychains() {
		Iterator<String> it = keychains.keySet().iterator();
		while (it.hasNext()) {
			String keychainName = it.next();
			KeychainMgrDialog kmgr = (KeychainMgrDialog)ComponentManager.getManager().get("Keychain-" + keychainName);
			if (kmgr.isDirty()) {
				int confirm = JOptionPane.showConfirmDialog(
						kmgr, 
						"Changes have been made to " + keychainName + " that have not been saved.  Would " + 
						"you like to save the keychain?", 
						"Unsaved Changes", 
						JOptionPane.YES_NO_OPTION);

				if(confirm == JOptionPane.YES_OPTION)
					kmgr.saveTreeModel();
			}
		}
	}

	/**
	 * Exact, case-sensitive lookup, so Work and work count as different names.
	 */
	public boolean isValidKeychainName(String name) {
		return !keychains.containsKey(name);
	}

	/**
	 * Moves both the model and its dialog from the old key to the new one so the map key and the
	 * component key stay paired, and retitles the dialog; renaming to Work gives the title "Work
	 * Keychain". The new name is not checked here; callers can test it first with
	 * isValidKeychainName.
	 */
	public void changeKeychainName(String oldName, String newName) {
		KeychainTreeModel treeModel = keychains.get(oldName);
		Component kmgr = ComponentManager.getManager().get("Keychain-" + oldName);
		((KeychainMgrDialog)kmgr).setTitle(newName + " Keychain");
		((KeychainMgrDialog)kmgr).repaint();

		keychains.remove(oldName);
		ComponentManager.getManager().remove("Keychain-" + oldName);
		keychains.put(newName, treeModel);
		ComponentManager.getManager().put("Keychain-" + newName, kmgr);

		fireNamePropertyChange(oldName, newName);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	private void fireNamePropertyChange(String oldValue, String newValue) {
		firePropertyChange(new PropertyChangeEvent(this, "keychain name", oldValue, newValue));
	}

	private void fireNumPropertyChange(Integer oldValue, Integer newValue) {
		firePropertyChange(new PropertyChangeEvent(this, "num keychains", oldValue, newValue));
	}

	/**
	 * Listeners run synchronously on the caller's thread, in the order they were added.
	 */
	private void firePropertyChange(PropertyChangeEvent event) {
		for (PropertyChangeListener pcl : listeners) {
			pcl.propertyChange(event);
		}
	}
}
