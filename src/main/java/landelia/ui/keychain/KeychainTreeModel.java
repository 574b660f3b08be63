package landelia.ui.keychain;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * The tree model of one keychain. It is what a keychain file holds, so it keeps no reference
 * to the user interface. Besides the tree it keeps the last sort chosen and the default keys
 * for saving the keychain.
 */
public class KeychainTreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = -2617365498741204352L;

	public enum SortMethod { ALPHABET, NODE_TYPE }

	/** null until the user sorts the tree */
	private SortMethod lastSort = null;

	/**
	 * Both key lists keep the order of adding and allow duplicates; a null entry is stored as
	 * given.
	 */
	private ArrayList<char[]> passwords = new ArrayList<char[]>();

	private ArrayList<PublicKey> publicKeys = new ArrayList<PublicKey>();

	public KeychainTreeModel(KeychainTreeNode root) {
		super(root);
	}

	public SortMethod getLastSort() {
		return lastSort;
	}

	public void setLastSort(SortMethod sort) {
		lastSort = sort;
	}

	/**
	 * Returns the list itself, not a copy, so changes through it change the model's keys.
	 */
	public List<char[]> getPasswords() {
		return passwords;
	}

	public List<PublicKey> getPublicKeys() {
		return publicKeys;
	}

	public void addPassword(char[] password) {
		passwords.add(password);
	}

	public void addPublicKey(PublicKey key) {
		publicKeys.add(key);
	}

	public void clearPasswords() {
		passwords.clear();
	}

	public void clearPublicKeys() {
		publicKeys.clear();
	}

	/**
	 * @return the name of the keychain, which is the root group's name
	 */
	@Override
	public String toString() {
		// The name follows the root group, so renaming that group renames the keychain.
		return getRoot().toString();
	}
}
