package landelia.ui.wizards;

import landelia.ui.wizards.DeleteFilePanel.DeleteFiles;
import landelia.ui.wizards.KeyChooserTabPanel.SelectionCriteria;
import landelia.util.Pkcs11EWProvider;

import java.security.KeyPair;
import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * Runs the key chooser and delete prompt for a decrypt; the getters are only meaningful after
 * getDecryptSettings() returns true.
 */
public class DecryptConfigWizard {

	private char[] password = null;
	
	private KeyPair cacKeyPair = null;
	
	private Pkcs11EWProvider provider = null;
	
	private KeyPair fileKeyPair = null;
	
	private DeleteFiles deleteOption = DeleteFiles.ASK;
	
	/**
	 * Boxed so it can hold the null returned for a cancelled prompt.
	 */
	private Boolean deleteFiles = false;
	
	private JFrame parent;


	/** Logger for the Decrypt Wizard */
	public static final Logger LOG = Logger.getLogger( "landelia.ui.DecryptConfigWizard" );
	
	/**
	 * @param parent the parent frame
	 * @param deleteOption whether or not to allow files to be deleted
	 * 
	 */
	public DecryptConfigWizard(JFrame parent, DeleteFiles deleteOption) {
		
		this.parent = parent;
		this.deleteOption = deleteOption;
	}
	
	/**
	 * @return whether or not a decrypt wizard was completed or not
	 */
	public boolean getDecryptSettings(){

		KeyChooserTabPanel panel = KeyChooserTabPanel.getKeyChooserTabPanel(SelectionCriteria.SINGLE_CHOICE);		
		parent.setGlassPane( panel );
		
		if( panel.showTabPanel() == KeyChooserTabPanel.CANCEL ) {
			return false;
		}

		// Only one credential is kept, chosen in this order: password first, then CAC key pair
		// with its provider, then file key pair.
		if( panel.getPasswords().size() > 0 ) {
			password = panel.getPasswords().get(0);
		} else if ( panel.getCacKeyPair() != null ) {
			cacKeyPair = panel.getCacKeyPair();
			provider = panel.getProvider();
		} else if( panel.getFileKeyPair() != null ) {
			fileKeyPair = panel.getFileKeyPair();
		}
		
		// True is returned only if some credential was picked.
		if( cacKeyPair == null && fileKeyPair == null && password == null ) {
			return false;
		}
			
		// Null means the delete prompt was cancelled; true or false is the user's choice or the
		// preset option.
		deleteFiles = DeleteFilePanel.getFileDeletion(deleteOption, parent);
		
		if(deleteFiles == null){
			return false;
		}
		return true;
	}
	/**
	 * @return the password
	 */
	public char[] getPassword() {
		return password;
	}

	/**
	 * @return the CAC key pair
	 */
	public KeyPair getCacKeyPair() {
		return cacKeyPair;
	}

	/**
	 * @return the file key
	 */
	public KeyPair getFileKeyPair() {
		return fileKeyPair;
	}

	/**
	 * @return whether to delete files once they are encrypted/decrypted
	 */
	public Boolean isDeleteFiles() {
		return deleteFiles;
	}
	/**
	 * @return the cac provider
	 */
	public Pkcs11EWProvider getProvider() {
		return provider;
	}
}
