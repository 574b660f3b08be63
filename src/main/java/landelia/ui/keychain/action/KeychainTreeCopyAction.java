/*
 * Copies the selected keychain node to the clipboard without changing the tree.
 */
package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainTree;
import landelia.ui.keychain.KeychainTreeNode;
import landelia.util.desktop.ClipboardUtil;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

public class KeychainTreeCopyAction extends AbstractAction {
    public static final Logger LOG = Logger.getLogger("landelia.ui.keychain.KeychainTreeCopyAction");

    public KeychainTreeCopyAction() {
        super("Copy");
    }

    public KeychainTreeCopyAction(String name) {
        super(name);
    }

    /**
     * The event source must be the KeychainTree. The selected node itself is handed to the
     * clipboard as the Transferable, with the tree registered as its owner.
     */
    public void actionPerformed(ActionEvent e) {
        KeychainTree tree = (KeychainTree) e.getSource();
        KeychainTreeNode node = (KeychainTreeNode) tree.getLastSelectedPathComponent();

        ClipboardUtil.getClipboard().setContents(node, tree);
        LOG.info("Tree node copied to clipboard.");
    }
}
