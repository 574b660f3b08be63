/*
 * Deletes the selected keychain node from the tree model, refusing the root, and marks the owning
 * dialog dirty after each removal.
 */
package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainMgrDialog;
import landelia.ui.keychain.KeychainTree;
import landelia.ui.keychain.KeychainTreeModel;
import landelia.ui.keychain.KeychainTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class KeychainTreeDeleteAction extends AbstractAction {
    private KeychainMgrDialog treeOwner = null;

    public KeychainTreeDeleteAction(KeychainMgrDialog owner) {
        super("Delete");
        treeOwner = owner;
    }

    /**
     * With no selection nothing happens. Unlike cut, the removed node is not placed on the
     * clipboard. The root check compares the node with the model root using equals.
     */
    public void actionPerformed(ActionEvent e) {
        KeychainTree tree = (KeychainTree) e.getSource();
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            KeychainTreeNode node = (KeychainTreeNode) path.getLastPathComponent();
            KeychainTreeModel model = (KeychainTreeModel) tree.getModel();

            if (node.equals(model.getRoot()))
                JOptionPane.showMessageDialog(tree, "Cannot remove the Keychain root",
                        "Illegal Action", JOptionPane.ERROR_MESSAGE);
            else {
                model.removeNodeFromParent(node);
                treeOwner.setDirtyFlag(true);
            }
        }
    }
}
