/*
 * Cuts the selected keychain node: removes it from the tree model, marks the owning dialog dirty
 * and puts the node on the clipboard for a later paste.
 */
package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainMgrDialog;
import landelia.ui.keychain.KeychainTree;
import landelia.ui.keychain.KeychainTreeModel;
import landelia.ui.keychain.KeychainTreeNode;
import landelia.util.desktop.ClipboardUtil;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class KeychainTreeCutAction extends AbstractAction {
    /**
     * Dialog whose dirty flag is set after a cut, so it knows the keychain has changed.
     */
    private KeychainMgrDialog treeOwner = null;
    public static final Logger LOG = Logger.getLogger("landelia.ui.keychain.KeychainTreeCutAction");

    public KeychainTreeCutAction(KeychainMgrDialog owner) {
        super("Cut");
        treeOwner = owner;
    }

    public KeychainTreeCutAction(String name, KeychainMgrDialog owner) {
        super(name);
        treeOwner = owner;
    }

    /**
     * Does nothing when no path is selected. The root is refused with an error dialog. Any other
     * node is first detached from its parent, then placed on the clipboard with the tree as owner.
     */
    public void actionPerformed(ActionEvent e) {
        KeychainTree tree = (KeychainTree) e.getSource();
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            KeychainTreeNode node = (KeychainTreeNode) path.getLastPathComponent();
            KeychainTreeModel model = (KeychainTreeModel) tree.getModel();

            if (!(model.getRoot()).equals(node)) {
                model.removeNodeFromParent(node);
                treeOwner.setDirtyFlag(true);
                ClipboardUtil.getClipboard().setContents(node, tree);

                LOG.info("Tree node copied to clipboard.");
            } else
                JOptionPane.showMessageDialog(tree, "Cannot cut the root node.", "Cut Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
