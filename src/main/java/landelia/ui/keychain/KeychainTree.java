package landelia.ui.keychain;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

import javax.swing.JTree;

/**
 * The tree view of a keychain; it owns the nodes it puts on the clipboard.
 */
public class KeychainTree extends JTree implements ClipboardOwner {

	public KeychainTree(KeychainTreeModel model) {
		super(model);
	}

	/**
	 * Losing the clipboard to another owner leaves the tree and its nodes unchanged.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// no action necessary.
	}
}
