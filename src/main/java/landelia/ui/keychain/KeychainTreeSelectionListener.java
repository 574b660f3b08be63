/*
 * Keeps the keychain dialog's menu items in step with the selection in the keychain tree. On each
 * selection change the listener reads the node type of the last selected node and sets all ten
 * enable flags on the dialog (the five container additions, username, passphrase, certificate,
 * delete and edit), so no flag keeps a value from an earlier selection. The rules follow what each
 * node type may contain: groups take containers, network, website and computer entries take
 * usernames and passphrases, persons take passphrases and certificates, and the remaining types
 * allow only delete and edit.
 */
package landelia.ui.keychain;

import landelia.ui.keychain.KeychainNodeObject.NodeType;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class KeychainTreeSelectionListener implements TreeSelectionListener {

	/**
	 * Dialog whose menu items are switched; every path of valueChanged calls into it, so it must
	 * be set before the first selection event.
	 */
	private KeychainMgrDialog keychainDialog = null;

	public KeychainTreeSelectionListener(KeychainMgrDialog keychainDialog) {
		this.keychainDialog = keychainDialog;
	}

	/**
	 * The event source is cast to KeychainTree, so this listener must only be registered on that
	 * tree.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		KeychainTree tree = (KeychainTree) e.getSource();
		KeychainTreeNode selectedNode = (KeychainTreeNode)tree.getLastSelectedPathComponent();

		// getLastSelectedPathComponent gives null when the selection is cleared; delete and edit
		// go off because there is no node for them to act on.
		if (selectedNode == null) {
			// Only the container "Add" options are available when nothing is selected
			keychainDialog.enableGroupMenu(true);
			keychainDialog.enableNetworkMenu(true);
			keychainDialog.enableWebsiteMenu(true);
			keychainDialog.enableComputerMenu(true);
			keychainDialog.enablePersonMenu(true);
			keychainDialog.enableUsernameMenu(false);
			keychainDialog.enablePassphraseMenu(false);
			keychainDialog.enableCertMenu(false);

			keychainDialog.enableDeleteMenu(false);
			keychainDialog.enableEditMenu(false);
			return;
		}
		KeychainNodeObject selectedObject =(KeychainNodeObject) selectedNode.getUserObject();  
		NodeType selectedNodeType = selectedObject.getNodeType();
		// Every case below sets all ten flags; a NodeType constant with no case here would leave
		// the flags from the previous selection untouched.
		switch (selectedNodeType) {
		case GROUP:
			keychainDialog.enableGroupMenu(true);
			keychainDialog.enableNetworkMenu(true);
			keychainDialog.enableWebsiteMenu(true);
			keychainDialog.enableComputerMenu(true);
			keychainDialog.enablePersonMenu(true);
			
			// The root is recognised by comparing with the model's root, not by type: the root is
			// a GROUP too, but it only receives new containers and cannot be edited, deleted or
			// given a passphrase or certificate.
			if(selectedNode.equals((tree.getModel().getRoot()))) {
				keychainDialog.enableUsernameMenu(false);
				keychainDialog.enablePassphraseMenu(false);
				keychainDialog.enableCertMenu(false);
				keychainDialog.enableDeleteMenu(false);
				keychainDialog.enableEditMenu(false);
			}
			else {
				keychainDialog.enableUsernameMenu(false);
				keychainDialog.enablePassphraseMenu(true);
				keychainDialog.enableCertMenu(true);
				keychainDialog.enableDeleteMenu(true);
				keychainDialog.enableEditMenu(true);
			}
			break;
		// A network may hold computer accounts as well as usernames and passphrases; it is the
		// only non-group type that keeps a container option.
		case NETWORK:
			keychainDialog.enableGroupMenu(false);
			keychainDialog.enableNetworkMenu(false);
			keychainDialog.enableWebsiteMenu(false);
			keychainDialog.enableComputerMenu(true);
			keychainDialog.enablePersonMenu(false);
			keychainDialog.enableUsernameMenu(true);
			keychainDialog.enablePassphraseMenu(true);
			keychainDialog.enableCertMenu(false);
			
			keychainDialog.enableDeleteMenu(true);
			keychainDialog.enableEditMenu(true);
			break;
		// Websites and computers (below) get the same flags: only a username or a passphrase may
		// be added under them.
		case WEBSITE:
			keychainDialog.enableGroupMenu(false);
			keychainDialog.enableNetworkMenu(false);
			keychainDialog.enableWebsiteMenu(false);
			keychainDialog.enableComputerMenu(false);
			keychainDialog.enablePersonMenu(false);
			keychainDialog.enableUsernameMenu(true);
			keychainDialog.enablePassphraseMenu(true);
			keychainDialog.enableCertMenu(false);
			
			keychainDialog.enableDeleteMenu(true);
			keychainDialog.enableEditMenu(true);
			break;
		case COMPUTER:
			keychainDialog.enableGroupMenu(false);
			keychainDialog.enableNetworkMenu(false);
			keychainDialog.enableWebsiteMenu(false);
			keychainDialog.enableComputerMenu(false);
			keychainDialog.enablePersonMenu(false);
			keychainDialog.enableUsernameMenu(true);
			keychainDialog.enablePassphraseMenu(true);
			keychainDialog.enableCertMenu(false);
			
			keychainDialog.enableDeleteMenu(true);
			keychainDialog.enableEditMenu(true);
			break;
		// A person takes a passphrase or a certificate but no username.
		case PERSON:
			keychainDialog.enableGroupMenu(false);
			keychainDialog.enableNetworkMenu(false);
			keychainDialog.enableWebsiteMenu(false);
			keychainDialog.enableComputerMenu(false);
			keychainDialog.enablePersonMenu(false);
			keychainDialog.enableUsernameMenu(false);
			keychainDialog.enablePassphraseMenu(true);
			keychainDialog.enableCertMenu(true);
			
			keychainDialog.enableDeleteMenu(true);
			keychainDialog.enableEditMenu(true);
			break;
		// Usernames, passphrases and certificates take no children, so only delete and edit stay
		// on.
		case USERNAME:
			keychainDialog.enableGroupMenu(false);
			keychainDialog.enableNetworkMenu(false);
			keychainDialog.enableWebsiteMenu(false);
			keychainDialog.enableComputerMenu(false);
			keychainDialog.enablePersonMenu(false);
			keychainDialog.enableUsernameMenu(false);
			keychainDialog.enablePassphraseMenu(false);
			keychainDialog.enableCertMenu(false);
			
			keychainDialog.enableDeleteMenu(true);
			keychainDialog.enableEditMenu(true);
			break;
		case PASSPHRASE:
			keychainDialog.enableGroupMenu(false);
			keychainDialog.enableNetworkMenu(false);
			keychainDialog.enableWebsiteMenu(false);
			keychainDialog.enableComputerMenu(false);
			keychainDialog.enablePersonMenu(false);
			keychainDialog.enableUsernameMenu(false);
			keychainDialog.enablePassphraseMenu(false);
			keychainDialog.enableCertMenu(false);
			
			keychainDialog.enableDeleteMenu(true);
			keychainDialog.enableEditMenu(true);
			break;
		case CERT:
			keychainDialog.enableGroupMenu(false);
			keychainDialog.enableNetworkMenu(false);
			keychainDialog.enableWebsiteMenu(false);
			keychainDialog.enableComputerMenu(false);
			keychainDialog.enablePersonMenu(false);
			keychainDialog.enableUsernameMenu(false);
			keychainDialog.enablePassphraseMenu(false);
			keychainDialog.enableCertMenu(false);
			
			keychainDialog.enableDeleteMenu(true);
			keychainDialog.enableEditMenu(true);
			break;
		}
	}

}
