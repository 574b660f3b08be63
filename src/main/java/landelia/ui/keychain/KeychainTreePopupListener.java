package landelia.ui.keychain;

import landelia.ui.keychain.KeychainNodeObject.NodeType;
import landelia.util.desktop.ClipboardUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * This class creates a Popup Menu for the Keychain Manager Tree.
 */
public class KeychainTreePopupListener extends MouseAdapter {

	private KeychainMgrDialog mgrPanel = null;

	/**
	 * Creates popup menus for the Keychain Manager window.
	 * @param mgrPanel the Keychain Manager dialog
	 */
	public KeychainTreePopupListener (KeychainMgrDialog mgrPanel)
	{
		this.mgrPanel = mgrPanel;
	}

    /**
     * Popup triggers arrive on press on some platforms and on release on others, so both events
     * are checked.
     */
    public void mousePressed(MouseEvent e) {
        checkShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        checkShowPopup(e);
    }

    /**
     * Perform a test to determine if the menu should be displayed.  If so, show the menu
     *
     * @param e the mouse event.
     */
    private void checkShowPopup (MouseEvent e)
    {
    	// Check to see if this was a dispatched popup
        if (e.isPopupTrigger() && e.getComponent() instanceof KeychainTree)
        {
        	KeychainTree theTree = (KeychainTree)e.getComponent();
            // A click on empty space yields a null path and shows no menu at all.
            TreePath selPath = theTree.getPathForLocation(e.getX(), e.getY());
            if (selPath != null)
            {
                	// Determine which node we selected
                	theTree.setSelectionPath(selPath);
                    KeychainTreeNode selectedNode =  (KeychainTreeNode)selPath.getLastPathComponent();
                    NodeType selectedNodeType = ((KeychainNodeObject)selectedNode.getUserObject()).getNodeType();
                    if (selectedNode.isRoot()) {
                    	JPopupMenu popup = createPopup(selectedNodeType, true);
                    	popup.show(theTree, e.getX(), e.getY());
                    }
                    else {
                    	JPopupMenu popup = createPopup(selectedNodeType, false);
                    	popup.show(theTree, e.getX(), e.getY());
                    }
            }
        }
    }

    /**
     * Creates the popup menu when a Node of the Keychain Tree is selected
     *
     * @param nodeType -- type of the node that is selected
     * @param isRoot -- does this node represent a root node or not.
     * @return a Popup Menu with options enabled/disabled.
     */
    private JPopupMenu createPopup (NodeType nodeType, boolean isRoot)
    {
    	// Create the popup menu
    	JPopupMenu popup = new JPopupMenu("Actions");
    	JMenuItem item = null;

    	// The root is never offered Cut, Copy or Delete, so it cannot be moved off or removed
    	// through this menu.
    	if (!isRoot) {
    		// Add the copy and cut menu items
            item = new JMenuItem("Cut");
            item.setActionCommand("cut");
            item.addActionListener(mgrPanel);
            popup.add(item);
            item = new JMenuItem("Copy");
            item.setActionCommand("copy");
            item.addActionListener(mgrPanel);
            popup.add(item);
    	}

        // Leaf types (certificate, passphrase, username) never offer Paste or Add Passphrase,
        // since they take no children.
        if ((nodeType != NodeType.CERT) &&
        		(nodeType != NodeType.PASSPHRASE) &&
        		(nodeType != NodeType.USERNAME)) {
        	// Determine whether to enable the paste command based on data in the clipboard.
            boolean enablePaste = false;
            DataFlavor[] dataFlavors = ClipboardUtil.getClipboard().getAvailableDataFlavors();
            // This flavor must match the one built in KeychainTreeTransferHandler exactly, or
            // Paste would never be enabled for copied nodes.
            DataFlavor checkFlavor = new DataFlavor(KeychainTreeNode.class, "application/octet-stream; class=<landelia.ui.Keychain.KeychainTreeNode;");
            for (DataFlavor dataFlavor : dataFlavors) {
                if (dataFlavor.equals(checkFlavor))
                {
                	enablePaste = true;
                	break;
                }
            }
            // Paste is left out of the menu rather than shown disabled when the clipboard holds no
            // keychain node.
            if (enablePaste) {
                item = new JMenuItem("Paste");
                item.setActionCommand("paste");
                item.addActionListener(mgrPanel);
            	popup.add(item);
            }
        }

        boolean isGroupNode = nodeType == NodeType.GROUP;
        if (isGroupNode)
        {
        	item = new JMenuItem("Add Group");
        	item.setActionCommand("group");
        	item.addActionListener(mgrPanel);
        	popup.add(item);

        	item = new JMenuItem("Add Network Account");
        	item.setActionCommand("network");
        	item.addActionListener(mgrPanel);
        	popup.add(item);

        	item = new JMenuItem("Add Website Account");
        	item.setActionCommand("website");
        	item.addActionListener(mgrPanel);
        	popup.add(item);

        	item = new JMenuItem("Add Person");
        	item.setActionCommand("person");
        	item.addActionListener(mgrPanel);
        	popup.add(item);
        }

        // Computer accounts may be added under both groups and network accounts.
        if (isGroupNode || (nodeType == NodeType.NETWORK))
        {
        	item = new JMenuItem("Add Computer Account");
        	item.setActionCommand("computer");
        	item.addActionListener(mgrPanel);
        	popup.add(item);
        }

        if ((nodeType == NodeType.NETWORK) ||
        		(nodeType == NodeType.WEBSITE) ||
        		(nodeType == NodeType.COMPUTER))
        {
        	item = new JMenuItem("Add Username");
        	item.setActionCommand("username");
        	item.addActionListener(mgrPanel);
        	popup.add(item);
        }

        // Add a certificate; the root takes no certificate or passphrase directly.
        if (!isRoot && ((nodeType == NodeType.GROUP) ||
        		(nodeType == NodeType.PERSON)))
        {
        	item = new JMenuItem("Add Certificate");
        	item.setActionCommand("cert");
        	item.addActionListener(mgrPanel);
        	popup.add(item);
        }

        if (!isRoot && (nodeType != NodeType.CERT) &&
        		(nodeType != NodeType.PASSPHRASE) &&
        		(nodeType != NodeType.USERNAME))
        {
        	item = new JMenuItem("Add Passphrase");
        	item.setActionCommand("passphrase");
        	item.addActionListener(mgrPanel);
        	popup.add(item);
        }

        if (!isRoot) {
        	item = new JMenuItem("Delete");
        	item.setActionCommand("delete");
        	item.addActionListener(mgrPanel);
        	popup.add(item);
        }
        // Edit is always added, including for the root; the menu-bar state set in
        // KeychainTreeSelectionListener keeps Edit disabled for the root instead.
        item = new JMenuItem("Edit");
        item.setActionCommand("edit");
        item.addActionListener(mgrPanel);
        popup.add(item);

        return popup;
    }
}
