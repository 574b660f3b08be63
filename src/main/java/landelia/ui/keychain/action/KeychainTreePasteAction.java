/*
 * Pastes a keychain node from the clipboard under the selected node, or under the root when
 * nothing is selected. The clipboard is first searched for a flavor equal to the tree-node flavor
 * built here. Only then is the node read, checked against the target with getAllowsChild, and
 * appended as the target's last child. A failure shows an error dialog and logs a warning instead
 * of changing the tree.
 */
package landelia.ui.keychain.action;

import landelia.ui.keychain.KeychainMgrDialog;
import landelia.ui.keychain.KeychainNodeObject;
import landelia.ui.keychain.KeychainTree;
import landelia.ui.keychain.KeychainTreeModel;
import landelia.ui.keychain.KeychainTreeNode;
import landelia.util.desktop.ClipboardUtil;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class KeychainTreePasteAction extends AbstractAction {
    /**
     * Dialog whose dirty flag is set after a successful paste.
     */
    KeychainMgrDialog treeOwner = null;
    public static final Logger LOG = Logger.getLogger("landelia.ui.keychain.KeychainTreePasteAction");

    public KeychainTreePasteAction(KeychainMgrDialog owner) {
        super("Paste");
        treeOwner = owner;
    }

    public KeychainTreePasteAction(String name, KeychainMgrDialog owner) {
        super(name);
        treeOwner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        KeychainTree tree = (KeychainTree) e.getSource();
        KeychainTreeModel treeModel = (KeychainTreeModel) tree.getModel();
        KeychainTreeNode targetNode = (KeychainTreeNode) tree.getLastSelectedPathComponent();

        if (targetNode == null)
            targetNode = (KeychainTreeNode) treeModel.getRoot();

        Clipboard cb = ClipboardUtil.getClipboard();
        DataFlavor[] flavors = cb.getAvailableDataFlavors();
        // DataFlavor equality compares the MIME type and representation class, so this flavor must
        // equal one the clipboard offers for the search below to succeed.
        DataFlavor treeCopy = new DataFlavor(KeychainTreeNode.class,
                "application/octet-stream; class=<landelia.ui.Keychain.KeychainTreeNode;");
        boolean found = false;

        // found stays false on an empty clipboard, which leads to the format error at the end.
        for (DataFlavor df : flavors) {
            if (df.equals(treeCopy)) {
                found = true;
                break;
            }
        }

        if (found) {
            KeychainTreeNode copiedNode = null;
            try {
                // Either catch leaves copiedNode null after showing its own dialog.
                copiedNode = (KeychainTreeNode) cb.getData(treeCopy);
            } catch (UnsupportedFlavorException ufe) {
                JOptionPane.showMessageDialog(tree, "Data in the clipboard is not in a recognized format.",
                        "Incorrect Format", JOptionPane.ERROR_MESSAGE);
                LOG.warning("Unsupported flavor for pasting to the tree: " + ufe.getMessage());
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(tree, "Error reading data from the clipboard.",
                        "Read Error", JOptionPane.ERROR_MESSAGE);
                LOG.warning("Error reading data while pasting to the tree: " + ioe.getMessage());
            }

            // nothing to paste after a failed clipboard read
            if (copiedNode == null)
                return;

            // Appending at index getChildCount puts the node after any existing children, for
            // example third when the target already has two. The new path is then scrolled into
            // view and the dialog marked dirty.
            if (targetNode.getAllowsChild(copiedNode)) {
                treeModel.insertNodeInto(copiedNode, targetNode, targetNode.getChildCount());
                tree.scrollPathToVisible(new TreePath(copiedNode.getPath()));
                treeOwner.setDirtyFlag(true);
            } else {
                // The error message names both node types, taken from the nodes' user objects.
                KeychainNodeObject targetObject = (KeychainNodeObject) targetNode.getUserObject();
                KeychainNodeObject copyObject = (KeychainNodeObject) copiedNode.getUserObject();
                JOptionPane.showMessageDialog(tree, "Cannot paste a " + copyObject.getNodeType() + " into a "
                        + targetObject.getNodeType(), "Illegal Paste", JOptionPane.ERROR_MESSAGE);
                LOG.warning("Illegal paste. Tried to paste a " + copyObject.getNodeType()
                        + " into a " + targetObject.getNodeType());
            }
        } else {
            JOptionPane.showMessageDialog(tree, "Data in the clipboard is not in a recognized format.",
                    "Incorrect Format", JOptionPane.ERROR_MESSAGE);
            LOG.warning("No matching flavor for pasting to the tree.");
        }
    }
}
