/*
 * Runs encryption setup as a chain of glass-pane dialogs on the parent frame: the key chooser,
 * then an optional metadata form, then the keep-or-delete prompt. Each answer is stored in a field
 * that the getters return afterwards. The public keys of any escrow certificates are added before
 * the chooser opens. A cancel, an empty recipient set or any exception makes getEncryptSettings
 * return false, so the getters are meaningful only after it returns true.
 */
package landelia.ui.wizards;

import landelia.io.WzdMeta;
import landelia.ui.wizards.DeleteFilePanel.DeleteFiles;
import landelia.ui.wizards.KeyChooserTabPanel.SelectionCriteria;
import landelia.util.EscrowKeyManager;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JFrame;

public class EncryptConfigWizard {

	private List<char[]> passwords = new LinkedList<char[]>();
	private List<PublicKey> pubKeys = new LinkedList<PublicKey>();
	private WzdMeta meta = null;
	private DeleteFiles deleteOption = DeleteFiles.ASK;
	/**
	 * Becomes null when the delete prompt is cancelled, and stays false until that prompt step
	 * runs.
	 */
	private Boolean deleteFiles = false;
	private JFrame parent;


	/** Logger for the Encrypt Wizard */
	public static final Logger LOG = Logger.getLogger( "landelia.ui.EncryptConfigWizard" );
	
	/**
	 * @param parent the parent frame
	 * @param deleteOption whether or not to allow files to be deleted
	 * 
	 */
	public EncryptConfigWizard(JFrame parent, DeleteFiles deleteOption) {
		
		this.parent = parent;
		this.deleteOption = deleteOption;
	}
	
	/**
	 * @return whether or not an encrypt wizard was completed or not
	 */
	public boolean getEncryptSettings( boolean shouldDeleteFile, boolean shouldUseMetaData ){

		try {
			//Check for escrow keys
			if( EscrowKeyManager.getManager().containsKeys() ) {
				LOG.info("Adding escrow keys to encrypt set");
				// pubKeys is never cleared, so a second call on the same instance appends the
				// escrow and certificate keys again.
				for( X509Certificate cert : EscrowKeyManager.getManager() ){
					pubKeys.add( cert.getPublicKey() );
				}
			}
			
			KeyChooserTabPanel panel = KeyChooserTabPanel.getKeyChooserTabPanel(SelectionCriteria.MULTI_CHOICE);		
			parent.setGlassPane( panel );
			
			if( panel.showTabPanel() == KeyChooserTabPanel.CANCEL ) {
				return false;
			}

			for( Certificate cert : panel.getCertificates() ) {
				pubKeys.add( cert.getPublicKey() );
			}
			// The chooser's password list replaces the field's own list rather than being merged
			// into it.
			passwords = panel.getPasswords();
			
			// Escrow keys count as recipients, so this fails only when there are no escrow keys,
			// no certificates and no passwords.
			if( pubKeys.size() == 0 && passwords.size() == 0 ) {
				return false;
			}
						
			if( shouldUseMetaData ){

				MetaDataPanel filePanel = MetaDataPanel.getMetaData();

				parent.setGlassPane(filePanel);
				if(filePanel.showPanel() == MetaDataPanel.CANCEL ){
					return false;
				}

				Map<String,String> fileInputs = filePanel.getInputs();
				// Any label the form does not return comes back from Map.get as null, leaving that
				// metadata field null.
				meta = new WzdMeta( fileInputs.get("Title"), 
						fileInputs.get("Author"),
						fileInputs.get("Subject"), 
						fileInputs.get("Keywords"), 
						fileInputs.get("Comments") );
			}

			// A prompt is shown only for ASK. ALWAYS gives true, while NEVER or a null option
			// gives false.
			deleteFiles = DeleteFilePanel.getFileDeletion(deleteOption, parent);
			
			if(deleteFiles == null){
				return false;
			}
			
		} catch( Exception e ){
			LOG.severe("Error during encryption: " + e );
			e.printStackTrace();
			return false;
		}
		return true;

	}


	/**
	 * @return the passwords
	 */
	public List<char[]> getPasswords() {
		return passwords;
	}

	/**
	 * @return the pub keys
	 */
	public List<PublicKey> getPubKeys() {
		return pubKeys;
	}
	/**
	 * @return the meta
	 */
	public WzdMeta getMeta() {
		return meta;
	}

	/**
	 * @return whether or not to delete files once they are encrypted/decrypted
	 */
	public Boolean isDeleteFiles() {
		return deleteFiles;
	}

}
