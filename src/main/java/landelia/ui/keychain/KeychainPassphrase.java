/*
 * Holds a passphrase as a leaf tree node whose label depends on the show_passphrases preference:
 * shown in full, or masked down to its first and last characters.
 */
package landelia.ui.keychain;

import landelia.util.PreferenceManager;

public class KeychainPassphrase implements KeychainNodeObject {
	private static final long serialVersionUID = 6998092560286423135L;
	private String passphrase = null;

	public KeychainPassphrase() {}

	public KeychainPassphrase(String pass) {
		passphrase = pass;
	}

	@Override
	public String toString() {
		// The preference is read on every call, so changing it alters labels the next time they
		// are drawn without rebuilding any nodes.
		if (PreferenceManager.getPreferences().getAsBoolean("show_passphrases"))
			return passphrase;
		else {
			// For example, secret gives Passphrase(s***t), a one-character x gives
			// Passphrase(x***), and a null or empty passphrase gives Passphrase(***).
			StringBuffer text = new StringBuffer();
			text.append("Passphrase(");
			if (passphrase != null && passphrase.length() > 0)
				text.append(passphrase.charAt(0));
			text.append("***");
			if (passphrase != null && passphrase.length() > 1)
				text.append(passphrase.charAt(passphrase.length() - 1));
			text.append(")");
			return text.toString();
		}
	}

	@Override
	public Boolean allowsChildren() {
		return false;
	}

	@Override
	public Boolean allowsNodeType(NodeType type) {
		return false;
	}

	@Override
	public NodeType getNodeType() {
		return KeychainNodeObject.NodeType.PASSPHRASE;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	/**
	 * Searches the real passphrase, not the masked label, so a match can come from characters that
	 * are hidden on screen.
	 */
	public Boolean search(String search) {
        if (search != null && (this.passphrase != null && passphrase.toUpperCase().contains(search.toUpperCase())))
             return true;
         else
             return false;
	}

}
